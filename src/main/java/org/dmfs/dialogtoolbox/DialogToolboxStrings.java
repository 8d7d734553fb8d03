/*
 * Gathers the string resource ids used by the dialog toolbox in one class of constants, each
 * mapped to a dialog_ entry of the library's generated R strings. These cover the titles and
 * messages of the rename, colour and password dialogs. Toolbox code refers to this class only, so
 * a changed resource name needs updating in just this place.
 */
package org.dmfs.dialogtoolbox;

import org.dmfs.caldav.lib.R;


/**
 * String resource ids of the dialog toolbox.
 */
public final class DialogToolboxStrings
{
	public final static int rename = R.string.dialog_rename;
	public final static int renameTitle = R.string.dialog_rename_title;
	public final static int edit_color = R.string.dialog_edit_color;
	public final static int colorTitle = R.string.dialog_color_title;
	public final static int verifyingMessage = R.string.dialog_verifying_message;
	public final static int errorTitle = R.string.dialog_error_title;
	public final static int passwordSaved = R.string.dialog_password_saved;
	public final static int emptyPasswordMessage = R.string.dialog_empty_password_message;
	public final static int mismatchMessage = R.string.dialog_mismatch_message;
	public final static int wrongPasswordMessage = R.string.dialog_wrong_password_message;
}
