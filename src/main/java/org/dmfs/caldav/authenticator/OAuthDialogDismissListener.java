/*
 * Dialog button listener whose click does nothing, so closing is left to the dialog itself; the
 * stored activity is never read.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class OAuthDialogDismissListener implements DialogInterface.OnClickListener
{
	final OAuthAuthenticatorActivity activity;


	OAuthDialogDismissListener(OAuthAuthenticatorActivity oAuthAuthenticatorActivity)
	{
		activity = oAuthAuthenticatorActivity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// nothing to do
	}
}
