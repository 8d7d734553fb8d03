package org.dmfs.dialogtoolbox;

import org.dmfs.caldav.lib.R;


/**
 * Layout resource ids of the dialog toolbox.
 */
public final class DialogToolboxLayouts
{
	/**
	 * A {@link org.dmfs.dialogtoolbox.activities.TwoLineMultiSelectListItem} with a colour chip, text1, text2 and a check box.
	 */
	public final static int listitem_layout = R.layout.calendar_list_item;
}
