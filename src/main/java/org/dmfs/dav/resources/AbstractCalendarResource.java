package org.dmfs.dav.resources;

/**
 * This is the base class for objects that represent calendars.
 */
public abstract class AbstractCalendarResource extends AbstractResource
{

}
