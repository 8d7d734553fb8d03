/*
 * Gathers the view ids used by the dialog toolbox layouts in one class of constants, each taken
 * from the library's generated R ids, so toolbox code depends only on this class.
 */
package org.dmfs.dialogtoolbox;

import org.dmfs.caldav.lib.R;


/**
 * View ids of the dialog toolbox layouts.
 */
public final class DialogToolboxIds
{
	public final static int backButton = R.id.backButton;
	public final static int nextButton = R.id.nextButton;
	public final static int list = R.id.list;
	public final static int label = R.id.label;
	public final static int accountName = R.id.accountName;
	public final static int password = R.id.password;
	public final static int color_indicator = R.id.color_indicator;
}
