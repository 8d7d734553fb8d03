/*
 * Runs an OAuth2 authorization for one account inside a WebView. onCreate builds an OAuth2 client
 * from the URI in the intent's data and applies the account's proxy setting. It starts the flow
 * with a loopback URL, resolves the authorization page URL and loads it in a JavaScript-enabled
 * WebView. Navigation in that view goes to a WebViewClient that receives this activity. onCreate
 * also reads a notification id from the intent; dialog 928 is a cancelable progress indicator
 * whose cancel goes to a separate listener.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.dmfs.android.authenticator.AbstractAuthenticatorActivity;
import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.carddav.ProxySettings;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;

/**
 * An {@link android.app.Activity} that runs the OAuth2 authorization in a {@link WebView}.
 * 
 */
public class OAuth2PasswordCheck extends AbstractAuthenticatorActivity
{
	/**
	 * The {@link WebView} we use to display the pages we talk with.
	 */
	private WebView webView;

	/**
	 * Package-private, so the redirect client and cancel listener in this package that receive
	 * this activity can reach this state.
	 */
	String authUrl;
	OAuth2Client oauth2Flow;

	/**
	 * The Id of the notification to cancel when the password was entered successfully.
	 */
	int notificationId;
	Account account;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		authUrl = intent.getDataString();
		account = intent.getParcelableExtra("account");
		try
		{
			oauth2Flow = new OAuth2(this, authUrl).createAuthRequest();
		}
		catch (InstantiationException e1)
		{
			e1.printStackTrace();
		}
		catch (IllegalAccessException e1)
		{
			e1.printStackTrace();
		}
		catch (ClassNotFoundException e1)
		{
			e1.printStackTrace();
		}
		// Any of the reflective failures above leaves the client null, and without it there is no
		// page to show, so the activity closes.
		if (oauth2Flow == null)
		{
			finish();
			return;
		}

		String authenticateURL = null;

		oauth2Flow.setProxy(ProxySettings.getProxy(this, account));

		oauth2Flow.authenticate("http://localhost:7899");

		try
		{
			authenticateURL = oauth2Flow.resolve(null);
		}
		catch (OAuthErrorException e)
		{
			e.printStackTrace();
		}
		catch (OAuthException e)
		{
			e.printStackTrace();
		}

		webView = new WebView(this);
		setContentView(webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.loadUrl(authenticateURL);

		webView.setWebViewClient(new OAuth2RedirectClient(this));

		/*
		 * The notification id may be given as a string or as an int.
		 */
		if (intent.getStringExtra("org.dmfs.PasswordQuery.notificationId") != null)
		{
			try
			{
				// A string such as "12" yields 12 and an unparsable one such as "x" yields -1.
				// With no string extra, the int extra is read instead, again defaulting to -1.
				notificationId = Integer.parseInt(intent.getStringExtra("org.dmfs.PasswordQuery.notificationId"));
			}
			catch (Exception e)
			{
				notificationId = -1;
			}
		}
		else
		{
			notificationId = intent.getIntExtra("org.dmfs.PasswordQuery.notificationId", -1);
		}
	}

	boolean finished = false;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 928:
			    ProgressDialog pd = new ProgressDialog(this);
			    pd.setMessage(getString(StringIds.pleaseWait));
			    pd.setIndeterminate(true);
			    pd.setCancelable(true);
				pd.setOnCancelListener(new OAuth2PasswordCheckCancelListener(this));
				dialog = pd;
				break;
		}
		return dialog;
	}

}
