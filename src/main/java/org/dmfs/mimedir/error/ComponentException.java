/*
 * Checked exception with a message, caught when creating sub-components.
 */
package org.dmfs.mimedir.error;

public final class ComponentException extends Exception
{

	public ComponentException(String msg)
	{
		super(msg);
	}
}
