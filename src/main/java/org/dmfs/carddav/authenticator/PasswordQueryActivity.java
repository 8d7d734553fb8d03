package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.carddav.ProxySettings;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dialogtoolbox.activities.PasswordQuery;
import org.dmfs.util.CodecUtils;

public class PasswordQueryActivity extends PasswordQuery
{
	/**
	 * Null until the first checkPassword call, which replaces it with a new client each time.
	 */
	private CardDavClient davClient = null;

	/**
	 * The client certificate for each check. It is decoded once from the account's "CERT" data,
	 * then reused, and written back by saveCredentials.
	 */
	X509Certificate userCertificate = null;
	/**
	 * The certificate captured from the last SSL failure; onInvalidResult reads it to build the
	 * confirmation dialog.
	 */
	X509Certificate serverCertificate;


	private static String getFingerprint(X509Certificate serverCertificate)
	{
		try
		{
			// The SHA1 digest of the certificate's DER encoding, written as hex bytes joined by
			// colons.
			return CodecUtils.toHexJoined(":", CodecUtils.digest("SHA1", serverCertificate.getEncoded()));
		}
		catch (Exception e)
		{
		}

		// Any failure while encoding or digesting gives an empty fingerprint instead of an
		// exception.
		return "";
	};


	private static String getCommonName(X500Principal principal)
	{
		String commonName = "";

		// getName returns the RFC 2253 form; for example, CN=host,O=Org splits into CN=host and
		// O=Org, which gives "host".
		String[] parts = principal.getName().split(",");

		for (String part : parts)
		{
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				// Every matching part is appended in order, and with no CN part the result stays
				// empty.
				commonName += part.substring(3);
			}
		}

		return commonName;
	}


	@Override
	protected final void onVerificationCancelled()
	{
		// Acts only after a check has created a client; touch is called statically on
		// CardDavClient, not on that instance.
		if (davClient != null)
		{
			CardDavClient.touch();
		}
	}


	@Override
	protected final void saveCredentials(Account account, String password)
	{
		AccountManager accountManager = getAccountManager();
		accountManager.setPassword(account, Obfuscators.INSTANCE.obfuscate(this, password));
		if (userCertificate != null)
		{
			accountManager.setUserData(account, "CERT", CodecUtils.encodeCertificate(userCertificate));
		}
	}


	@Override
	protected final int checkPassword(Account account, String password)
	{
		AccountManager accountManager = getAccountManager();

		String userName = accountManager.getUserData(account, "USER");
		String url = accountManager.getUserData(account, "URL");
		String serializedCert = accountManager.getUserData(account, "CERT");

		davClient = new CardDavClient(url);
		davClient.setProxy(ProxySettings.getProxy(this, account));

		// A certificate already held from an earlier check is preferred, so the stored one is
		// decoded only when none is held yet.
		if (userCertificate != null)
		{
			davClient.addCertificate(userCertificate);
		}
		else if (serializedCert != null)
		{
			userCertificate = CodecUtils.decodeCertificate(serializedCert);
			davClient.addCertificate(userCertificate);
		}

		davClient.setCredentials(userName, password);

		// ClientProtocolException and SSLException are caught before their supertype IOException,
		// so each keeps its own handling.
		try
		{
			davClient.detectDav();
			// Code 0 is returned whenever detectDav completes without an exception, whatever
			// boolean it returns.
			return 0;
		}
		catch (ClientProtocolException e)
		{
		}
		catch (SSLException e)
		{
			// With no server certificate available, the SSL failure falls through to code 2.
			serverCertificate = davClient.getServerCertificate("");
			if (serverCertificate != null)
			{
				// the server certificate has to be confirmed by the user
				return 5;
			}
		}
		catch (IOException e)
		{
		}
		catch (DavException e)
		{
			// A DavException maps to code 1.
			return 1;
		}
		catch (DavSyntaxException e)
		{
			// A DavSyntaxException maps to code 3.
			return 3;
		}

		// Protocol errors, other I/O errors and SSL failures without a certificate all end here
		// with code 2.
		return 2;
	}


	@Override
	protected final void onInvalidResult()
	{
		// The dialog appears only when an SSL failure captured a server certificate. Yes is
		// handled by PasswordConfirmListener and no by DismissDialogListener.
		if (serverCertificate != null)
		{
			X509Certificate certificate = serverCertificate;
			String certInfo = "";
			if (certificate != null)
			{
				// Each block is a label string followed by its value and a blank line, for example
				// the subject label, the subject's common name, then two newlines.
				certInfo = getString(StringIds.certificateSubject) + getCommonName(certificate.getSubjectX500Principal()) + "\n\n";
				certInfo += getString(StringIds.certificateIssuer) + getCommonName(certificate.getIssuerX500Principal()) + "\n\n";
				certInfo += getString(StringIds.certificateFingerprint) + getFingerprint(certificate);
			}

			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(StringIds.certificateDialogTitle))
					.setMessage(getString(StringIds.certificateDialogMessage) + certInfo)
					.setPositiveButton(android.R.string.yes, new PasswordConfirmListener(PasswordQueryActivity.this))
					.setNegativeButton(android.R.string.no, new DismissDialogListener(PasswordQueryActivity.this)).create().show();
		}
	}
}
