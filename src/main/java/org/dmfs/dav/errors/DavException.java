/*
 * Checked exception with no-argument, message and message-with-cause constructors, each delegating
 * directly to Exception.
 */
package org.dmfs.dav.errors;

public final class DavException extends Exception
{
	public DavException()
	{
		super();
		
	}

	public DavException(String message)
	{
		super(message);
		
	}

	public DavException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
