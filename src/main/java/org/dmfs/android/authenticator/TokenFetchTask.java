/*
 * Runs the OAuth2 token request on a background thread, then on the UI thread wraps the client's
 * refresh and access tokens into secrets and hands them to the activity.
 */
package org.dmfs.android.authenticator;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;
import org.dmfs.oauth2.OAuth2Client;

/**
 * AsyncTask to request a token asynchronously.
 */
final class TokenFetchTask extends AsyncTask<OAuth2Client, Object, OAuth2Client>
{
	final OAuth2AuthenticatorActivity activity;


	TokenFetchTask(OAuth2AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	protected final OAuth2Client doInBackground(OAuth2Client... params)
	{
		try
		{
			// Any failure here is only printed, and the same client is still returned so
			// onPostExecute can read whatever it holds.
			params[0].getAccessToken();
		}
		catch (ClientProtocolException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		catch (OAuthException e1)
		{
			e1.printStackTrace();
		}
		catch (OAuthErrorException e1)
		{
			e1.printStackTrace();
		}

		return params[0];
	}


	@Override
	protected final void onPostExecute(OAuth2Client result)
	{
		// When the activity's finished flag is already set, no result is stored.
		if (activity.finished)
		{
			activity.finish();
		}
		else
		{
			try
			{
				activity.setAuthResult(new OAuth2Secret(activity, result.getRefreshToken(), null), new OAuth2AuthToken(activity, result.getAccessToken(),
					result.getExpiresIn()));
				activity.finish();
			}
			catch (ClientProtocolException e2)
			{
				e2.printStackTrace();
			}
			catch (IOException e2)
			{
				e2.printStackTrace();
			}
			catch (OAuthException e1)
			{
				e1.printStackTrace();
			}
			catch (OAuthErrorException e1)
			{
				e1.printStackTrace();
			}
			// A successful setAuthResult is followed by finish(), so isFinishing() is true and no
			// toast shows; an exception skips that finish() and lands here.
			if (!activity.isFinishing())
			{
				// no token: the sign-in failed
				Toast.makeText(activity, StringIds.authorizationError, Toast.LENGTH_SHORT).show();
				activity.finish();
			}

			activity.removeDialog(OAuth2AuthenticatorActivity.DIALOG_REDIRECT);
		}
	}
}
