/*
 * Checked exception carrying only the message passed to its constructor.
 */
package org.dmfs.g.error;

public final class InvalidPropertyException extends Exception
{

	public InvalidPropertyException(String message)
	{
		super(message);
	}

}
