/*
 * Closes the held AcceptCertificateActivity when any button of its dialog is clicked; which button
 * was pressed is not checked.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class AcceptCertificateFinishListener implements DialogInterface.OnClickListener
{

	final AcceptCertificateActivity activity;


	AcceptCertificateFinishListener(AcceptCertificateActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.finish();
	}
}
