package org.dmfs.dav.errors;

import java.io.IOException;

/**
 * An {@link IOException} that also contains the HTTP response status code and the reason message from the response.
 * 
 */
public final class HttpStatusException extends IOException
{
	/**
	 * The reason phrase is kept as the server sent it and may differ from the message.
	 */
	public final String reason;
	public final int statusCode;


	/**
	 * Creates a new {@link HttpStatusException} for a particular status code.
	 * 
	 * @param statusCode
	 *            the HTTP status code
	 * @param reason
	 *            the reason phrase from the HTTP response
	 * @param message
	 *            the exception message
	 */
	public HttpStatusException(int statusCode, String reason, String message)
	{
		// Extends IOException, so any caller that catches IOException also catches this status
		// error.
		super(message);
		this.reason = reason;
		this.statusCode = statusCode;
	}
}
