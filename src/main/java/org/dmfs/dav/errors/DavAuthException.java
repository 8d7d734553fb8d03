/*
 * Checked exception that carries a message, passed unchanged to Exception.
 */
package org.dmfs.dav.errors;

public final class DavAuthException extends Exception
{
	public DavAuthException(String string) 
	{
        super(string);

	}

}
