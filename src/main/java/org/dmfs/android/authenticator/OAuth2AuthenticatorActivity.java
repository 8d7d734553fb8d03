/*
 * Runs the interactive OAuth2 authorization. onCreate takes the account URI from the intent data,
 * builds an OAuth2Client through OAuth2.createAuthRequest, asks it for the authorization URL and
 * loads that in a JavaScript-enabled WebView driven by an OAuthWebViewClient. Any failure while
 * building the client or resolving the URL ends the activity through doFinish. onCreateDialog
 * supplies a cancelable progress dialog for DIALOG_REDIRECT.
 */
package org.dmfs.android.authenticator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.dmfs.carddav.lib.StringIds;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;

/**
 * An {@link android.accounts.AccountAuthenticatorActivity} that uses {@link OAuth2Client} to complete an authentication flow.
 * 
 */
public class OAuth2AuthenticatorActivity extends AbstractAuthenticatorActivity
{
	OAuth2Client client;
	private WebView webView;
	private String url;
	boolean finished = false;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String authUrl = null;

		url = getIntent().getDataString();

		try
		{
			// Creating OAuth2 loads the provider class by reflection, hence the three exceptions;
			// each one just leaves client null.
			client = new OAuth2(this, url).createAuthRequest();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		if (client == null)
		{
			doFinish();
			return;
		}

		// The redirect URI is fixed here. resolve(null) then yields the URL loaded in the
		// web view.
		client.authenticate("http://localhost:7899");

		try
		{
			// Stays null when an OAuth exception was caught, which finishes the activity below.
			authUrl = client.resolve(null);
		}
		catch (OAuthErrorException e)
		{
			e.printStackTrace();
		}
		catch (OAuthException e)
		{
			e.printStackTrace();
		}
		if (authUrl == null)
		{
			doFinish();
			return;
		}
		webView = new WebView(this);
		setContentView(webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.loadUrl(authUrl);
		webView.setWebViewClient(new OAuthWebViewClient(this));
	}

	/**
	 * Abort the authorization, a token that is still being fetched is dropped.
	 */
	void doFinish()
	{
		finished = true;
		finish();
	}

	/**
	 * onCreateDialog maps this id to the redirect progress dialog; any other id gets null.
	 */
	static final int DIALOG_REDIRECT = 928;


	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_REDIRECT:
				ProgressDialog dialog = new ProgressDialog(OAuth2AuthenticatorActivity.this);
				dialog.setMessage(getString(StringIds.oauth2_redirect_message));
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new CancelDialogListener(OAuth2AuthenticatorActivity.this));
				return dialog;
			default:
				return null;
		}

	}
}
