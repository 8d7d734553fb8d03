package org.dmfs.xml;

/**
 * Thrown when a resource (a request body or an XML element of it) can not be built.
 */
public final class ResourceException extends Exception
{

	public ResourceException(String message)
	{
		super(message);
	}

}
