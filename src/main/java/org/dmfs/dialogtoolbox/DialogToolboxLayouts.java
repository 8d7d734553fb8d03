package org.dmfs.dialogtoolbox;

import org.dmfs.caldav.lib.R;


/**
 * Layout resource ids of the dialog toolbox.
 */
public final class DialogToolboxLayouts
{
	/**
	 * A {@link org.dmfs.dialogtoolbox.activities.TwoLineMultiSelectListItem} with text1, text2 and a check box; the same layout as
	 * {@link LayoutIds#checkedItemLayout}.
	 */
	public final static int listitem_layout = R.layout.dialog_checked_item;
}
