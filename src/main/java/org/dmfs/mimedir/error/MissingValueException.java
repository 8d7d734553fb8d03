/*
 * Plain checked exception with a message; value getters declare it.
 */
package org.dmfs.mimedir.error;

public final class MissingValueException extends Exception
{

	public MissingValueException(String message)
	{
		super(message);
	}

}
