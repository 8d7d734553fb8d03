/*
 * Checked exception for an unparsable content line; the message is optional.
 */
package org.dmfs.mimedir.error;

public final class InvalidLineException extends Exception
{
	public InvalidLineException()
	{
		super();
	}

	public InvalidLineException(String msg)
	{
		super(msg);
	}

}
