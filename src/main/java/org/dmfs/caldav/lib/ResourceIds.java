/*
 * Holds a single integer resource identifier as a compile-time constant.
 */
package org.dmfs.caldav.lib;

public final class ResourceIds
{

	public final static int resourceId = 2131492864;
}
