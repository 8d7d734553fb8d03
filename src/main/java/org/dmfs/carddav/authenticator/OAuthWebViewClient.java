/*
 * Watches page loads during OAuth login and intercepts the redirect to the local callback address.
 * That URL goes to the activity's oauth resolver: an error shows a toast and ends the activity, a
 * null result restarts authorization, and any other result is loaded as the next page. All other
 * URLs load in the same view.
 */
package org.dmfs.carddav.authenticator;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.dmfs.carddav.lib.StringIds;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;

/**
* WebViewClient which detects the callback URL
* 
* 
*/
final class OAuthWebViewClient extends WebViewClient
{

	final OAuthAuthenticatorActivity activity;


	OAuthWebViewClient(OAuthAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (url.startsWith("http://localhost:7899"))
		{
			String retokenUrl = null;
			try
			{
				retokenUrl = activity.oauth.resolve(url);
			}
			catch (OAuthErrorException e)
			{
				if (e.getError() != null)
				{
					// Underscores in the error code are shown as spaces, so access_denied is
					// displayed as access denied.
					Toast.makeText(activity, activity.getString(StringIds.oauth_failed_with_reason, e.getError().replace("_", " ")), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(activity, StringIds.oauth_failed, Toast.LENGTH_SHORT).show();
				}

				activity.finish();

				return true;
			}
			catch (OAuthException e)
			{
				Toast.makeText(activity, StringIds.oauth_failed, Toast.LENGTH_SHORT).show();
				activity.finish();

				return true;
			}

			// When resolve gives no follow-up URL, authorization restarts against the
			// server URL and dialog 1 is shown. Otherwise the returned URL is loaded.
			if (retokenUrl == null)
			{
				activity.startAuthorization(activity.serverUrl);
				activity.showDialog(OAuthAuthenticatorActivity.DIALOG_LOGIN_PROGRESS);
			}
			else
			{
				view.loadUrl(retokenUrl);
			}
		}
		else
		{
			view.loadUrl(url);
		}

		// Returning true tells the WebView this client handled the URL, since every branch either
		// loads a page itself or finishes the activity.
		return true;
	}
}
