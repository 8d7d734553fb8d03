/*
 * Wraps a response entity so that its content is read through a GZIPInputStream and decompressed
 * as it is read.
 */
package org.dmfs.dav;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

final class GzipEntity extends HttpEntityWrapper
{

	public GzipEntity(final HttpEntity wrappedEntity)
	{
		super(wrappedEntity);
	}

	@Override
	public InputStream getContent() throws IOException
	{
		return new GZIPInputStream(wrappedEntity.getContent());
	}

	@Override
	public long getContentLength()
	{
		// The decompressed size differs from the transferred size, so -1 reports the length as
		// unknown.
		return -1; // we don't know the length of a gzip stream
	}

}
