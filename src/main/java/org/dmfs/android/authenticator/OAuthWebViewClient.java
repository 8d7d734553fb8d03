package org.dmfs.android.authenticator;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.dmfs.carddav.lib.StringIds;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;

/**
 * Listens for redirects from the server. When we redirect to "http://localhost" we retrieve the token and close this dialog (it's not sure that there is a
 * landing page on the server).
 */
final class OAuthWebViewClient extends WebViewClient
{
	final OAuth2AuthenticatorActivity activity;


	OAuthWebViewClient(OAuth2AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{

		// Redirects to the local callback address are intercepted and never loaded.
		if (url.startsWith("http://localhost:7899"))
		{
			// analyze the parameters
			try
			{
				String webHookUrl = activity.client.resolve(url);

				// No stored value means the authorization response arrived, so the token is
				// fetched in the background behind a progress dialog.
				if (webHookUrl == null)
				{
					activity.showDialog(OAuth2AuthenticatorActivity.DIALOG_REDIRECT);

					new TokenFetchTask(activity).execute(activity.client);
				}
				else
				{
					// launch the url
					view.loadUrl(webHookUrl);
				}
			}
			catch (OAuthErrorException e)
			{
				if (e.getError() != null)
				{
					// Underscores in the OAuth error code become spaces for display, e.g.
					// "access_denied" shows as "access denied".
					Toast.makeText(
						activity,
						activity.getString(StringIds.authorizationErrorWithReason, e.getError().replace("_", " ")),
						Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(activity, StringIds.authorizationError, Toast.LENGTH_SHORT).show();
				}
				activity.finish();
			}
			catch (OAuthException e)
			{
				Toast.makeText(activity, StringIds.authorizationError, Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		}
		else
		{
			// Every other URL is loaded explicitly, because returning true tells the WebView not
			// to load it by itself.
			view.loadUrl(url);
		}

		// in any case, we consumed the urls
		return true;
	}
}
