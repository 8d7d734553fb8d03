/*
 * Checked exception holding only a message, handed straight to Exception.
 */
package org.dmfs.dav.errors;

public final class DavSyntaxException extends Exception
{
	public DavSyntaxException(String string)
	{
		super(string);
		
	}
}
