package org.dmfs.dav;

import java.io.OutputStream;

/**
 * An {@link OutputStream} that only counts bytes instead of processing them. The count is available in {@link #byteCount} after writing to this stream.
 */
final class ByteCountingStream extends OutputStream
{
	final MimeDirHttpEntity owner;
	int byteCount = 0;


	ByteCountingStream(MimeDirHttpEntity owner)
	{
		this.owner = owner;
	}


	@Override
	public void write(int oneByte)
	{
		this.byteCount += 1;
	}


	/**
	 * write(byte[], int, int) is not overridden. OutputStream's default calls write(int) for each
	 * byte, so those bytes are counted too.
	 */
	@Override
	public void write(byte[] buffer)
	{
		this.byteCount += buffer.length;
	}

}
