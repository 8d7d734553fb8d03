/*
 * Declares an empty final class with no declared members.
 */
package org.dmfs.caldav.lib;

public final class UnusedPlaceholder
{

}
