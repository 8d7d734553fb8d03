/*
 * Dialog click listener that ignores every click, whatever the button or dialog, and only holds
 * the activity it was made for.
 */
package org.dmfs.android.anydav;

import android.content.DialogInterface;


final class NoOpDialogListener implements DialogInterface.OnClickListener
{
	final AuthenticatorActivity activity;


	NoOpDialogListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
