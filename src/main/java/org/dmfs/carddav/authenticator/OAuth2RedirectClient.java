package org.dmfs.carddav.authenticator;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.dmfs.carddav.lib.StringIds;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;

final class OAuth2RedirectClient extends WebViewClient
{
	final OAuth2PasswordCheck activity;


	OAuth2RedirectClient(OAuth2PasswordCheck activity)
	{
		this.activity = activity;
	}


	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (url.startsWith("http://localhost:7899"))
		{
			// got temporary token

			// retrieve stored value
			String storedValue = null;
			try
			{
				storedValue = activity.oauth2Flow.resolve(url);
			}
			catch (OAuthErrorException e)
			{
				if (e.getError() != null)
				{
					// Underscores in the error code become spaces for display; for example,
					// access_denied is shown as "access denied".
					Toast.makeText(activity, activity.getString(StringIds.oauthErrorMessage, e.getError().replace("_", " ")), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(activity, StringIds.oauthFailed, Toast.LENGTH_SHORT).show();
				}

				activity.finish();
				return true;
			}
			catch (OAuthException e)
			{
				Toast.makeText(activity, StringIds.oauthFailed, Toast.LENGTH_SHORT).show();
				activity.finish();
				return true;
			}
			// The task receives the same oauth2Flow that has just resolved the redirect.
			if (storedValue == null)
			{
				// show dialog
				activity.showDialog(928);

				// get access token
				new OAuth2PasswordCheckTask(activity).execute(activity.oauth2Flow);
			}
			else
			{
				view.loadUrl(storedValue);
			}
		}
		else
		{
			view.loadUrl(url);
		}

		// Returning true for every URL stops the WebView from navigating on its own, so each load
		// happens only through the loadUrl calls above.
		return true;
	}
}
