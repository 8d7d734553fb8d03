package org.dmfs.sync;

/**
 * Thrown when a sync is asked for with a mode it doesn't know.
 */
public final class InvalidFilterException extends IllegalArgumentException
{

	public InvalidFilterException(String message)
	{
		super(message);
	}

}
