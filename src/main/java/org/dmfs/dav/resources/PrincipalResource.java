package org.dmfs.dav.resources;

/**
 * This is the base class for objects that represent a principal.
 */
public abstract class PrincipalResource extends AbstractResource
{

}
