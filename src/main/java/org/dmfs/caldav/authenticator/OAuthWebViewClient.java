/*
 * Intercepts loads in the OAuth web view: URLs with the local callback prefix go to the activity's
 * auth flow, and all others load in the same view. A null result starts discovery with the server
 * URL and shows the progress dialog, another URL continues the flow, and an OAuth error shows a
 * toast and finishes the activity.
 */
package org.dmfs.caldav.authenticator;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.dmfs.caldav.lib.R;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;

final class OAuthWebViewClient extends WebViewClient
{
	final OAuthAuthenticatorActivity activity;


	OAuthWebViewClient(OAuthAuthenticatorActivity authenticatorActivity)
	{
		activity = authenticatorActivity;
	}


	// package visible constructor, the byte parameter is not used
	OAuthWebViewClient(OAuthAuthenticatorActivity authenticatorActivity, byte unused)
	{
		this(authenticatorActivity);
	}


	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Check callback URL
		if (url.startsWith("http://localhost:9832"))
		{
			String retUrl;

			try
			{
				retUrl = activity.authFlow.resolve(url);
			}
			catch (OAuthErrorException e)
			{
				if (e.getError() != null)
				{
					// Underscores become spaces, so invalid_grant shows as invalid grant.
					Toast.makeText(activity, activity.getString(R.string.oauth_error_with_reason, e.getError().replace("_", " ")), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(activity, R.string.oauth_error, Toast.LENGTH_SHORT).show();
				}
				activity.finish();
				return true;
			}
			catch (OAuthException e)
			{
				Toast.makeText(activity, R.string.oauth_error, Toast.LENGTH_SHORT).show();
				activity.finish();
				return true;
			}
			if (retUrl == null)
			{
				// no further URL to load, start the discovery
				activity.discoverCalendars(activity.serverUrl);
				activity.showDialog(OAuthAuthenticatorActivity.PROGRESS_DIALOG);
			}
			else
			{
				// retUrl != null means we need to continue the flow
				view.loadUrl(retUrl);
			}
		}
		else
		{
			view.loadUrl(url);
		}
		// Returning true in every branch stops the WebView's own load; URLs are loaded explicitly
		// instead.
		return true;
	}
}
