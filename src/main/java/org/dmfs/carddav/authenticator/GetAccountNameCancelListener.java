/*
 * A click listener bound to the account name activity; its click handler is empty, so a click
 * changes no activity state.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class GetAccountNameCancelListener implements DialogInterface.OnClickListener
{
	final GetAccountNameActivity activity;


	GetAccountNameCancelListener(GetAccountNameActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{

	}
}
