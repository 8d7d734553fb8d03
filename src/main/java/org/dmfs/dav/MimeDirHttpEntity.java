package org.dmfs.dav;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.dmfs.mimedir.Component;

/**
 * A simple HTTP entity that streams a MimeDir component into a HTTP connection.
 */
public final class MimeDirHttpEntity implements HttpEntity
{
	/**
	 * The component to stream.
	 */
	private final Component component;
	/**
	 * The lazily cached content length, or 0 if it wasn't calculated yet.
	 */
	private int contentLength = 0;


	public MimeDirHttpEntity(Component component)
	{
		this.component = component;
	}


	/**
	 * The entity is repeatable.
	 * 
	 * @see org.apache.http.HttpEntity#isRepeatable()
	 */
	@Override
	public boolean isRepeatable()
	{
		// The entity is repeatable because writeTo serializes the component anew on each call.
		return true;
	}


	/**
	 * Stream is not chunked.
	 * 
	 * @see org.apache.http.HttpEntity#isChunked()
	 */
	@Override
	public boolean isChunked()
	{
		return false;
	}


	/**
	 * Returns the length of the component in bytes.
	 * 
	 * @see org.apache.http.HttpEntity#getContentLength()
	 */
	@Override
	public long getContentLength()
	{
		// A value of 0 doubles as "not computed", so an empty component is serialized again on
		// every call. The component is written once into a counting stream, so 120 bytes written
		// yields 120 without buffering anything. A length over Integer.MAX_VALUE does not fit the
		// int field.
		if (this.contentLength == 0)
		{
			ByteCountingStream empty = new ByteCountingStream(this);
			this.component.writeTo(empty);
			this.contentLength = empty.byteCount;
		}
		return this.contentLength;
	}


	/**
	 * Returns a content type header with the value of {@link Component#getName()}.
	 * 
	 * @see org.apache.http.HttpEntity#getContentType()
	 */
	@Override
	public Header getContentType()
	{
		// The component name is sent unchanged as the Content-type value.
		return new BasicHeader("Content-type", this.component.getName());
	}


	/**
	 * Not needed for component streams.
	 * 
	 * @see org.apache.http.HttpEntity#getContentEncoding()
	 */
	@Override
	public Header getContentEncoding()
	{
		return null;
	}


	/**
	 * Returns null, as component streams don't have an underlying stream.
	 * 
	 * @see org.apache.http.HttpEntity#getContent()
	 */
	@Override
	public InputStream getContent()
	{
		// Callers must use writeTo, because no input stream is available.
		return null;
	}


	/**
	 * This method just streams the component
	 * 
	 * @see org.apache.http.HttpEntity#writeTo(java.io.OutputStream)
	 */
	@Override
	public void writeTo(OutputStream outstream)
	{
		this.component.writeTo(outstream);
	}


	/**
	 * This entity is not streaming.
	 * 
	 * @see org.apache.http.HttpEntity#isStreaming()
	 */
	@Override
	public boolean isStreaming()
	{
		return false;
	}


	/**
	 * Nothing to consume
	 * 
	 * @see org.apache.http.HttpEntity#consumeContent()
	 */
	@Override
	public void consumeContent()
	{
	}

}
