package org.dmfs.carddav.authenticator;

import android.text.TextUtils;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.log.Logger;

/**
* Checks for a valid DAV resource at the given location
* 
*/
final class PrincipalCheckThread extends Thread {

	final AuthenticatorActivity activity;
	private final String serverUrl;
	private final String userName;
	private final String password;


	PrincipalCheckThread(AuthenticatorActivity activity, String serverUrl, String userName, String password) {
		this.activity = activity;
		this.serverUrl = serverUrl;
		this.userName = userName;
		this.password = password;
	}


	/**
	 * Runs off the UI thread. Every outcome is posted to activity.handler, so the results are
	 * handled on the handler's thread.
	 */
	@Override
	public final void run() {
		CardDavClient davClient = new CardDavClient(serverUrl);

		davClient.setProxy(AuthenticatorActivity.getProxyHost(activity, activity.options));

		if (activity.customCertificate != null) {
			// set the custom certificate if we have one (meaning the user has accepted this certificate)
			davClient.addCertificate(activity.customCertificate);
		}

		// An empty user_agent string keeps the client's default user agent.
		String userAgent = activity.getString(StringIds.user_agent);

		// set a custom user-agent if there should be one
		if (!TextUtils.isEmpty(userAgent)) {
			davClient.setUserAgent(userAgent);
		}

		// set the credentials
		davClient.setCredentials(userName, password);

		// enable preemptive authentication if required
		if ("true".equals(activity.getString(StringIds.preemptive_auth))) {
			// Only the exact lowercase string "true" enables preemptive authentication.
			davClient.enablePreemptiveAuth();
		}

		try {
			// isServerAcceptable is consulted only when detectDav succeeds, and both must pass for
			// success.
			if (davClient.detectDav() && activity.isServerAcceptable(davClient)) {
				// Only new accounts get a name and a read-only flag. The account is read-only only
				// when the server reports access control and grants read, but none of
				// write-content, write, write-acl or all.
				if (activity.isNewAccount) {
					// A name that is already set is kept.
					if (activity.accountName == null) {
						// default the name to the principal name (if possible)
						activity.accountName = davClient.getDisplayName();
						if (activity.accountName != null) {
							activity.accountName = activity.accountName.trim();
						} else {
							// unknown account name, use the default name as a fallback
							activity.accountName = activity.getString(StringIds.default_account_name);
						}
					}
					// determine if the account should be read-only
					activity.readOnly = davClient.supportsAccessControl() && davClient.supports("read") && !davClient.supports("write-content")
						&& !davClient.supports("write") && !davClient.supports("write-acl") && !davClient.supports("all");
				}

				// Check was successful
				activity.handler.post(new PrincipalSuccessRunnable(this));
			}
			// This is no DAV server, display an error message
			else {
				activity.handler.post(new PrincipalFailedRunnable(this));
			}
		} catch (ClientProtocolException e) {
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			// Protocol errors get the same handling as unknown errors, a failed check.
			activity.handler.post(new PrincipalNetworkErrorRunnable(this));
		} catch (DavException e) {
			activity.handler.post(new PrincipalDavErrorRunnable(this));
		} catch (SSLException e) {
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			// remember the server certificate
			activity.certificate = davClient.getServerCertificate("");
			// The certificate is stored before the post, so it is in place when onUntrustedCertificate runs.
			// RetryClickListener later copies it into customCertificate.
			activity.handler.post(new PrincipalSslErrorRunnable(this));
		} catch (Exception e) {
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			e.printStackTrace();
			// Any other exception ends in the generic failed check.
			activity.handler.post(new PrincipalUnknownErrorRunnable(this));
		}
	}
}
