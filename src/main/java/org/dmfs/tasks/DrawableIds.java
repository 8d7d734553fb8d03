/*
 * Holds one named int constant, assigned once when the class initializes.
 */
package org.dmfs.tasks;

public final class DrawableIds
{
	public static final int ListIcon;

	static
	{
		ListIcon = 2131230721;
	}
}
