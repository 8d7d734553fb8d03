/*
 * Checks a password for an existing account by probing the stored CalDAV URL with the stored
 * username, and saves it when accepted. checkPassword returns a status code to its superclass; on
 * an SSL failure it keeps the server's certificate, which onInvalidResult then offers with
 * subject, issuer and SHA-1 fingerprint. saveCredentials stores any accepted certificate with the
 * account.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.text.TextUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.caldav.lib.R;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dialogtoolbox.activities.PasswordQuery;
import org.dmfs.util.CodecUtils;

/**
 * The Activity that queries the users password.
 * 
 */
public class PasswordQueryActivity extends PasswordQuery
{
	/**
	 * The certificate we accepted so far. This certificate is saved with the account and accepted in the next authentication.
	 */
	X509Certificate acceptedCertificate;
	/**
	 * The certificate we need to ask the user to accept.
	 */
	X509Certificate serverCertificate;

	/**
	 * The CalDAV client used to check the password.
	 */
	private CalDavClient davClient = null;


	/**
	 * Hex of the SHA-1 digest of the encoded certificate, joined by colons; any failure yields an
	 * empty string.
	 */
	private static String getCertificateFingerprint(X509Certificate certificate)
	{
		String fingerprint = "";
		try
		{
			fingerprint = CodecUtils.toHexJoined(":", CodecUtils.digest("SHA1", certificate.getEncoded()));

		}
		catch (Exception e)
		{
			// fall through
		}
		return fingerprint;
	}


	private static String getCommonName(X500Principal x500principal)
	{
		// Elements starting with CN=, cn= or Cn= are concatenated, so CN=a,O=b,CN=c gives ac, and
		// a name without one gives an empty string.
		String[] elements = x500principal.getName().split(",");
		String name = "";
		for (String element : elements)
		{
			if (element.startsWith("CN=") || element.startsWith("cn=") || element.startsWith("Cn="))
			{
				name += element.substring(3);
			}
		}
		return name;
	}


	@Override
	protected final void onVerificationCancelled()
	{
		// CalDavClient.touch is static; the instance check only means some check has already run.
		if (davClient != null)
		{
			CalDavClient.touch();
		}
	}


	@Override
	protected final void saveCredentials(Account account, String password)
	{
		AccountManager mAccountManager = getAccountManager();

		// Stored as the string form of a UserCredentialsSecret built from the account's USER value
		// and the new password.
		mAccountManager.setPassword(account, new UserCredentialsSecret(this, mAccountManager.getUserData(account, "USER"), password).toString());

		// Saved under CERT, so the next check decodes it when no certificate has been accepted
		// yet.
		if (acceptedCertificate != null)
		{
			mAccountManager.setUserData(account, "CERT", CodecUtils.encodeCertificate(acceptedCertificate));
		}
	}


	@Override
	protected final int checkPassword(Account account, String password)
	{
		// Stays 2 on ClientProtocolException, on other IOException, and on an SSL failure with no
		// readable certificate.
		int retVal = 2;

		AccountManager mAccountManager = getAccountManager();
		String username = mAccountManager.getUserData(account, "USER");
		String url = mAccountManager.getUserData(account, "URL");
		String serialCert = mAccountManager.getUserData(account, "CERT");

		String userAgent = mAccountManager.getUserData(account, "fake_user_agent");

		davClient = new CalDavClient(url);
		if (!TextUtils.isEmpty(userAgent))
		{
			davClient.setUserAgent(userAgent);
		}

		// A certificate accepted in this activity comes first; otherwise the one stored under CERT
		// is decoded and remembered, so saveCredentials writes it back.
		if (acceptedCertificate != null)
		{
			davClient.addCertificate(acceptedCertificate);
		}
		else if (serialCert != null)
		{
			acceptedCertificate = CodecUtils.decodeCertificate(serialCert);
			davClient.addCertificate(acceptedCertificate);
		}

		davClient.setCredentials(username, password);

		// ClientProtocolException and SSLException are IOException subclasses, so their catches
		// must stay above the IOException catch.
		try
		{
			davClient.isCalDavServer();
			retVal = 0;
		}
		catch (ClientProtocolException e)
		{
			// result stays 2
		}
		catch (SSLException e)
		{

			// 5 is returned only if a certificate was obtained, so onInvalidResult has one to
			// show.
			serverCertificate = davClient.getServerCertificate("");
			if (serverCertificate != null)
			{
				retVal = 5;
			}
		}
		catch (IOException e)
		{
			// result stays 2
		}
		catch (DavException e)
		{
			retVal = 1;
		}
		catch (DavSyntaxException e)
		{
			retVal = 3;
		}
		return retVal;
	}


	@Override
	protected final void onInvalidResult()
	{
		if (serverCertificate != null)
		{
			X509Certificate certificate = this.serverCertificate;
			String message = "";

			if (certificate != null)
			{
				X500Principal subject = certificate.getSubjectX500Principal();
				X500Principal issuer = certificate.getIssuerX500Principal();

				message = getString(R.string.certificate_error_message_line1) + getCommonName(subject) + "\n\n";
				message += getString(R.string.certificate_error_message_line2) + getCommonName(issuer) + "\n\n";
				message += getString(R.string.certificate_error_message_line3) + getCertificateFingerprint(certificate);
			}

			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.certificate_error_title))
				.setMessage(getString(R.string.certificate_error_message) + message).setPositiveButton(android.R.string.yes, new PasswordOkListener(this))
				.setNegativeButton(android.R.string.no, new PasswordCancelListener(this)).create().show();
		}
	}
}
