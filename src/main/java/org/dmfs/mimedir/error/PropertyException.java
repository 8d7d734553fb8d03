/*
 * Checked exception with a message; Component uses it to reject property names.
 */
package org.dmfs.mimedir.error;

public final class PropertyException extends Exception
{

	public PropertyException(String msg)
	{
		super(msg);
	}

}
