package org.dmfs.android.authenticator;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.os.Bundle;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

/**
 * An base activity for authenticators.
 * 
 */
public abstract class AbstractAuthenticatorActivity extends AccountAuthenticatorActivity
{

	/**
	 * Set the given secret and auth token as the result of this Activity.
	 * 
	 * @param store
	 *            A {@link StoredSecret}.
	 * @param authToken
	 *            An {@link AuthToken}.
	 */
	public final void setAuthResult(StoredSecret store, AuthToken authToken)
	{
		// Callers read the result through these two extra keys, so they must stay in step with the
		// code that unpacks them. The result only reaches the caller once the activity finishes.
		final Intent res = new Intent();
		res.putExtra("org.dmfs.android.authenticator.RESULT_SECRET", store);
		res.putExtra("org.dmfs.android.authenticator.RESULT_AUTH_TOKEN", authToken);
		setResult(RESULT_OK, res);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Subclasses must call through to this so the account authenticator base class sets itself
		// up.
		super.onCreate(savedInstanceState);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}
