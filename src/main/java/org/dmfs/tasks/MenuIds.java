/*
 * Holds one named int constant, fixed by the static initializer at class load.
 */
package org.dmfs.tasks;

public final class MenuIds
{
	public static final int MenuMain;

	static
	{
		MenuMain = 2131427328;
	}
}
