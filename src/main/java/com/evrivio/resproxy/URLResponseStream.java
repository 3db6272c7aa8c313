package com.evrivio.resproxy;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class URLResponseStream extends InputStream
{
	public URLResponseStream(AssetManager assets)
	{
		m_assets = assets;
	}
	
	// called by the native side: the packaged asset at path, false when there is none
	boolean OpenAsset(String path)
	{
		try
		{
			m_stream = m_assets.open(path);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	// called by the native side with the cached file it found
	void SetFileStream(EncryptedFileStream stream)
	{
		m_stream = stream;
	}
	
	@Override
	public int read() throws IOException
	{
		return m_stream.read();
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return m_stream.read(b, off, len);
	}
	
	@Override
	public void close() throws IOException
	{
		m_stream.close();
	}
	
	private AssetManager m_assets;
	private InputStream m_stream;
}
