package org.dmfs.android.anydav;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.http.auth.AuthenticationException;
import org.dmfs.dav.errors.DavException;


/**
 * Shows the dialog of a failed discovery: by the exception that ended it, or the discovery error when nothing was found (<code>null</code>).
 */
final class DiscoveryErrorRunnable implements Runnable
{
	final AuthenticatorActivity activity;
	private final Exception exception;


	DiscoveryErrorRunnable(AuthenticatorActivity activity, Exception exception)
	{
		this.activity = activity;
		this.exception = exception;
	}


	@Override
	public final void run()
	{
		// the client throws DavException when the server answers 401
		if (exception instanceof DavException || exception instanceof AuthenticationException)
		{
			AuthenticatorActivity.onUnauthorized(activity);
		}
		else if (exception instanceof SSLException)
		{
			AuthenticatorActivity.showCertificateDialog(activity);
		}
		else if (exception instanceof IOException)
		{
			AuthenticatorActivity.showConnectionError(activity);
		}
		else
		{
			AuthenticatorActivity.showDiscoveryError(activity);
		}
	}
}
