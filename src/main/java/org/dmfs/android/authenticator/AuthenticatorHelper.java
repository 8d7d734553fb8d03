package org.dmfs.android.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.carddav.lib.StringIds;

/**
 * The account authenticator of the app. It starts the setup activity for new accounts and returns auth tokens through the {@link AuthSchemeHandler} of
 * the auth token type.
 */
public final class AuthenticatorHelper extends AbstractAccountAuthenticator
{
	private final Context context;


	public AuthenticatorHelper(Context context)
	{
		super(context);
		this.context = context;
	}


	/**
	 * Returns the account type of this app.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @return The account type.
	 */
	public static String getAccountType(Context context)
	{
		return context.getString(StringIds.account_type);
	}


	/**
	 * Returns an intent for the setup activity that handles the auth token type, password authentication if none is given.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
	{
		Intent intent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", Uri.parse(authTokenType == null ? "password:" : authTokenType));
		intent.setPackage(context.getPackageName());
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		if (authTokenType != null)
		{
			// the OAuth2 setups take the auth token type from the defaults
			Bundle defaults = new Bundle();
			defaults.putString("auth", authTokenType);
			intent.putExtra("defaults", defaults);
		}

		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}


	/**
	 * Returns the obfuscated auth token that the {@link AuthSchemeHandler} of the auth token type makes from the stored secret of the account.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		Bundle result = new Bundle();
		AuthSchemeHandler handler = AuthSchemeHandler.create(context, authTokenType);
		if (handler == null)
		{
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "unsupported auth token type " + authTokenType);
			return result;
		}
		try
		{
			String authToken = handler.getAuthToken(context, account, AccountManager.get(context).getPassword(account));
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, Obfuscators.INSTANCE.obfuscate(context, authToken));
		}
		catch (AuthHandlerException e)
		{
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_REMOTE_EXCEPTION);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
		}
		return result;
	}


	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		return null;
	}


	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
	{
		return null;
	}


	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		return null;
	}


	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		return null;
	}


	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
	{
		return null;
	}
}
