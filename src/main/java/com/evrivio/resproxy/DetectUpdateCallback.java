/*
 * Declares a single-method callback interface whose implementations receive an integer status.
 */
package com.evrivio.resproxy;

public interface DetectUpdateCallback
{
	void Run(int status);
}
