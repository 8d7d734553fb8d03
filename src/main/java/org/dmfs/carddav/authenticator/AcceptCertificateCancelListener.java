/*
 * Closes the held AcceptCertificateActivity whenever the dialog it listens to is cancelled, so
 * backing out of the dialog also leaves the screen.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class AcceptCertificateCancelListener implements DialogInterface.OnCancelListener
{

	final AcceptCertificateActivity activity;


	AcceptCertificateCancelListener(AcceptCertificateActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.finish();
	}
}
