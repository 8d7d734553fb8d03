/*
 * Click listener for the account-name dialog that takes no action; it keeps the activity it is
 * given but never reads it.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class AccountNameDismissListener implements DialogInterface.OnClickListener
{
	final GetAccountNameActivity activity;


	AccountNameDismissListener(GetAccountNameActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// nothing to do
	}
}
