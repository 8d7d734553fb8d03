/*
 * Holds two named int constants, assigned once in the static initializer.
 */
package org.dmfs.tasks;

public final class DimenIds
{
	public static final int ListPadding;
	public static final int ListSpacing;

	static
	{
		ListPadding = 2131165222;
		ListSpacing = 2131165223;
	}
}
