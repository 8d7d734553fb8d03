/*
 * Holds named int constants set in a static block; ListSelectionAdapter passes ListItemLayout to
 * LayoutInflater.inflate for each new row.
 */
package org.dmfs.tasks;

public final class LayoutIds
{
	public static final int ListHeaderLayout;
	public static final int ListFooterLayout;
	public static final int ListItemLayout;
	public static final int ListRowLayout;

	static
	{
		ListHeaderLayout = 2131492865;
		ListFooterLayout = 2131492867;
		ListItemLayout = 2131492868;
		ListRowLayout = 2131492870;
	}
}
