/*
 * Registers and parses the DAV current-user-principal property; its hrefs are collected by
 * SetProperty and returned by getHrefs.
 */
package org.dmfs.dav.parser;

import java.util.Set;

/**
 * Parses the current-user-principal property of a dav resource.
 */
public class CurrentUserPrincipalProperty extends SetProperty
{
	static
	{
		register(propertyName(), "DAV:", CurrentUserPrincipalProperty.class);
	}


	public CurrentUserPrincipalProperty()
	{
		super(propertyName(), "DAV:");
	}


	public static String propertyName()
	{
		return "current-user-principal";
	}


	public final Set getHrefs()
	{
		return getValues();
	}
}
