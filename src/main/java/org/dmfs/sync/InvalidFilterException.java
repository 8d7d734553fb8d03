package org.dmfs.sync;

/**
 * Thrown when an entity can not be built from the element it is given.
 */
public final class InvalidFilterException extends Exception
{

	public InvalidFilterException(String message)
	{
		super(message);
	}

}
