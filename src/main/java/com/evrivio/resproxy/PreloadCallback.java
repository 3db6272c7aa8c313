package com.evrivio.resproxy;

public interface PreloadCallback
{
	void onComplete();
	void onProgress(int loaded, int total, int phase);
}
