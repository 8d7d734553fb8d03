/*
 * Displays a warning dialog asking whether to trust a server certificate, using the account,
 * server URI and certificate passed in the launching intent. onCreate reads these into fields and
 * immediately requests dialog 1929. onCreateDialog then writes the subject and issuer common names
 * and a fingerprint of the certificate into the message. It routes yes, no and cancel to three
 * separate listener objects that each receive this activity.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.dmfs.carddav.lib.StringIds;
import org.dmfs.util.CodecUtils;

/**
 * Asks the user whether to accept a server certificate.
 * 
 */
public final class AcceptCertificateActivity extends Activity
{
	/**
	 * Package-private, so the listener classes in this package that receive this activity can
	 * reach the account and certificate.
	 */
	Account account;
	Certificate certificate;
	private Uri dataUri;


	private static String fingerprint(X509Certificate certificate)
	{
		String fingerPrint = "";
		try
		{
			// The certificate's encoded bytes are digested with "SHA1" and formatted with ":" as
			// the separator.
			fingerPrint = CodecUtils.toHexJoined(":", CodecUtils.digest("SHA1", certificate.getEncoded()));
		}
		catch (Exception e)
		{
			/*
			 * Not interested in any problems because this only affects showing the fingerprint. If an exception occurs simply return an empty string.
			 */
		}
		return fingerPrint;
	}


	private static String commonName(X500Principal principal)
	{
		String name = "";
		// Splits the name on commas and keeps the value of each CN attribute in any of the three
		// checked spellings. For "CN=Alpha,O=Beta" the result is "Alpha"; several CN parts are
		// concatenated with no separator.
		String[] parts = principal.getName().split(",");
		for (String part : parts)
		{
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				name += part.substring(3);
			}
		}
		return name;
	}


	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		dataUri = intent.getData();
		account = intent.getParcelableExtra("org.dmfs.ACCOUNT");
		certificate = (Certificate) intent.getSerializableExtra("org.dmfs.CERT");

		showDialog(1929);
	}


	@Override
	protected final Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 1929:
				/*
				 * If certification information is found display a dialog to accept it.
				 */
				String cert = "Could not retrieve certificate.";
				// A missing or non-X.509 certificate leaves the fixed fallback text in the
				// message.
				if (certificate != null && certificate instanceof X509Certificate)
				{
					X509Certificate x509Certificate = (X509Certificate) certificate;
					cert = x509Certificate != null ? (getString(StringIds.certSubject)
						+ commonName(x509Certificate.getSubjectX500Principal())
						+ "\n\n"
						+ getString(StringIds.certIssuer)
						+ commonName(x509Certificate.getIssuerX500Principal())
						+ "\n\n"
						+ getString(StringIds.certFingerprint) + fingerprint(x509Certificate)) : "";
				}
				AlertDialog.Builder certWarning = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(StringIds.warningTitle))
					.setMessage(getString(StringIds.certificateMessage, account.name, dataUri.getHost()) + getString(StringIds.certificateDetails) + cert)
					.setPositiveButton(android.R.string.yes, new AcceptCertificateListener(this))
					.setNegativeButton(android.R.string.no, new AcceptCertificateFinishListener(this))
					.setOnCancelListener(new AcceptCertificateCancelListener(this));
				dialog = certWarning.create();
				break;
		}
		return dialog;
	}


}
