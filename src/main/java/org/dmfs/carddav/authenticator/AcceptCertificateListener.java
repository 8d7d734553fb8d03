/*
 * Handles the confirming button of the certificate dialog. It removes dialog 1929, saves the
 * activity's certificate in encoded form as the account's "CERT" user data, and then finishes the
 * activity.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.AccountManager;
import android.content.DialogInterface;

import java.security.cert.X509Certificate;

import org.dmfs.util.CodecUtils;

final class AcceptCertificateListener implements DialogInterface.OnClickListener
{
	final AcceptCertificateActivity activity;


	AcceptCertificateListener(AcceptCertificateActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(1929);

		AccountManager mAccountManager = AccountManager.get(activity);

		// The cast requires activity.certificate to be an X509Certificate at click time; anything
		// else throws before the certificate is stored.
		String encodedCertificate = CodecUtils.encodeCertificate((X509Certificate) activity.certificate);

		mAccountManager.setUserData(activity.account, "CERT", encodedCertificate);

		activity.finish();
	}
}
