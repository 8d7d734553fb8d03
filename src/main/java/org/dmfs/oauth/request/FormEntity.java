package org.dmfs.oauth.request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * An {@link HttpEntity} to encode application/x-www-form-urlencoded data.
 * 
 */
public final class FormEntity extends AbstractHttpEntity
{
	private final Map<String, String> parameters = new HashMap<String, String>();
	/**
	 * Cached encoding; cleared whenever a parameter changes so getContent and getContentLength
	 * always describe the same bytes.
	 */
	private byte[] encodedBytes = null;


	/**
	 * Creates a new empty {@link FormEntity}. Set parameter by calling {@link #setParameter(String, String)}.
	 */
	public FormEntity()
	{
		super();
		setContentType("application/x-www-form-urlencoded");
	}


	private final byte[] encodeParameters() throws UnsupportedEncodingException
	{
		if (encodedBytes == null)
		{
			StringBuilder sb = new StringBuilder(1024);
			boolean first = true;
			// HashMap order is unspecified, so "code=x&grant_type=y" may come out in either order;
			// form decoding does not depend on order.
			for (String key : parameters.keySet())
			{
				String value = parameters.get(key);

				if (value != null)
				{
					if (first)
					{
						first = false;
					}
					else
					{
						sb.append("&");
					}
					// Form encoding turns a space into '+' and other reserved characters into %XX
					// escapes of their UTF-8 bytes.
					sb.append(URLEncoder.encode(key, "UTF-8"));
					sb.append("=");
					sb.append(URLEncoder.encode(value, "UTF-8"));
				}
			}
			// URLEncoder output is plain ASCII, so the default charset gives the same bytes on
			// every platform.
			encodedBytes = sb.toString().getBytes();
		}
		return encodedBytes;
	}


	/**
	 * Set a parameter to the given value. The value will be url-encoded when writing the entity.
	 * 
	 * @param key
	 *            The parameter name.
	 * @param value
	 *            The parameter value. Use <code>null</code> to remove the parameter.
	 */
	public final void setParameter(String key, String value)
	{
		if (value == null)
		{
			// Removing an absent key changes nothing, so the cached bytes stay valid.
			if (parameters.remove(key) != null)
			{
				encodedBytes = null;
			}
		}
		else
		{
			parameters.put(key, value);
			encodedBytes = null;
		}
	}


	@Override
	public final InputStream getContent() throws IOException
	{
		return new ByteArrayInputStream(encodeParameters());
	}


	@Override
	public final long getContentLength()
	{
		try
		{
			return encodeParameters().length;
		}
		catch (UnsupportedEncodingException e)
		{
			// that can't really happen
		}
		return 0L;
	}


	@Override
	public final boolean isRepeatable()
	{
		// Repeatable because each getContent call reads the same in-memory bytes again.
		return true;
	}


	@Override
	public final boolean isStreaming()
	{
		return false;
	}


	@Override
	public final String toString()
	{
		try
		{
			return new String(encodeParameters());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return null;
	}


	@Override
	public final void writeTo(OutputStream outstream) throws IOException
	{
		outstream.write(encodeParameters());
	}
}
