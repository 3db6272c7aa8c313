/*
 * Wraps a native reader handle, passed in as a long, in an InputStream whose reads go to native
 * methods. close releases the handle and zeroes it, so a repeated close or a later finalize does
 * nothing more.
 */
package com.evrivio.resproxy;

import java.io.IOException;
import java.io.InputStream;

class EncryptedFileStream extends InputStream
{			
	public EncryptedFileStream(long reader)
	{
		m_nativeStreamReader = reader;
	}
	
	@Override
	public int read() throws IOException 
	{
		return ReadByte();
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return ReadRange(b, off, len);
	}
	
	private native int ReadByte();
	private native int ReadRange(byte[] b, int off, int len);
	private native void ReleaseNativeReader();
	
	@Override
	public void close() throws IOException
	{
		if (m_nativeStreamReader != 0)
		{
			ReleaseNativeReader();
			m_nativeStreamReader = 0;
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}
	
	private long m_nativeStreamReader;
}
