/*
 * A cancel listener holding the check activity given at construction; cancelling finishes that
 * activity without stopping any OAuth2PasswordCheckTask still running.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog closes the check.
 */
final class OAuth2PasswordCheckCancelListener implements DialogInterface.OnCancelListener
{
	final OAuth2PasswordCheck check;


	OAuth2PasswordCheckCancelListener(OAuth2PasswordCheck check)
	{
		this.check = check;
	}


	@Override
	public final void onCancel(DialogInterface dialog)
	{
		check.finish();
	}
}
