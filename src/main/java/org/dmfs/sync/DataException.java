package org.dmfs.sync;

/**
 * Thrown when the data of a sync entity can not be read or written.
 */
public final class DataException extends Exception
{

	public DataException(String message)
	{
		super(message);
	}


	public DataException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
