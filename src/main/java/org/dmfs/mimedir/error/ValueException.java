/*
 * Checked exception with a message, thrown by parameter setters on properties.
 */
package org.dmfs.mimedir.error;

public final class ValueException extends Exception
{
	public ValueException(String pMsg)
	{
		super(pMsg);
	}
}
