package org.dmfs.carddav.authenticator;

import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.notification.NotificationBuilder;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;

final class OAuth2PasswordCheckTask extends AsyncTask<OAuth2Client, Void, OAuth2Client>
{
	final OAuth2PasswordCheck activity;


	OAuth2PasswordCheckTask(OAuth2PasswordCheck activity)
	{
		this.activity = activity;
	}


	/**
	 * Only clients[0] is used. Exceptions are printed and swallowed, so the client is returned
	 * whether or not a token was obtained, and onPostExecute reads the tokens again inside its own
	 * try block.
	 */
	private static OAuth2Client refreshToken(OAuth2Client... clients)
	{
		try
		{
			clients[0].getAccessToken();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (OAuthException e)
		{
			e.printStackTrace();
		}
		catch (OAuthErrorException e)
		{
			e.printStackTrace();
		}
		return clients[0];
	}


	@Override
	protected OAuth2Client doInBackground(OAuth2Client... params)
	{
		return refreshToken(params);
	}


	@Override
	protected void onPostExecute(OAuth2Client oauth2Flow)
	{
		final OAuth2Client client = oauth2Flow;

		// A notificationId of -1 is skipped; any other id is cancelled before the tokens are
		// stored.
		if (activity.notificationId != -1)
		{
			NotificationBuilder.cancel(activity, activity.notificationId);
		}
		// store the refresh token as password and the access token as auth token
		AccountManager accountManager = AccountManager.get(activity.getBaseContext());
		try
		{
			accountManager.setPassword(activity.account, Obfuscators.INSTANCE.obfuscate(activity, client.getRefreshToken()));
			accountManager.setAuthToken(activity.account, activity.authUrl,
					Obfuscators.INSTANCE.obfuscate(activity, OAuth2.encodeToken(client.getAccessToken(), client.getExpiresIn())));
			// The activity finishes when both values were stored, on an exception after showing
			// the failure.
			activity.finish();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (OAuthException e)
		{
			e.printStackTrace();
		}
		catch (OAuthErrorException e)
		{
			e.printStackTrace();
		}
		// isFinishing is true only if finish already ran, either above after both values were
		// stored or earlier, for example through OAuth2PasswordCheckCancelListener. So the toast
		// appears only when storing failed while the activity was still open.
		if (!activity.isFinishing())
		{
			// no token: the authorization failed
			Toast.makeText(activity, StringIds.oauthFailed, Toast.LENGTH_SHORT).show();
			activity.finish();
		}
		// This runs after both success and failure, so the progress dialog that
		// OAuth2RedirectClient showed before starting this task is always removed.
		activity.removeDialog(928);
	}
}
