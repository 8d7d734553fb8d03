package org.dmfs.dav.resources;

/**
 * This is the base class for objects that can contain address-books.
 */
public abstract class AddressbookHomeResource extends AbstractResource
{

}
