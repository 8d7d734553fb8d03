/*
 * Int constants that ListSelectionAdapter passes to findViewById for each row's checkbox and color
 * view.
 */
package org.dmfs.tasks;

public final class ViewIds
{
	public static final int ListCheckBox;
	public static final int ListColorView;

	static
	{
		ListCheckBox = 2131296279;
		ListColorView = 2131296278;
	}
}
