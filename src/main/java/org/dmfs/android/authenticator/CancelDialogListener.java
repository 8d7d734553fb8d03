package org.dmfs.android.authenticator;

import android.content.DialogInterface;

/**
 * Cancel dialog listener. Finishes the authorization activity when the dialog is cancelled.
 */
final class CancelDialogListener implements DialogInterface.OnCancelListener
{
	final OAuth2AuthenticatorActivity activity;


	CancelDialogListener(OAuth2AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	/**
	 * Cancelling the dialog ends the whole authorization activity through doFinish.
	 */
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.doFinish();
	}
}
