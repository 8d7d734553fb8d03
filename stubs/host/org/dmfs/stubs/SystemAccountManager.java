package org.dmfs.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.dmfs.android.authenticator.AuthenticationService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import static org.robolectric.Shadows.shadowOf;


/**
 * The host's part of the account manager that Robolectric's lacks: like Android's account manager service, it binds the app's account
 * authenticator (the manifest's AuthenticationService) to add an account, starting the setup screen it names, and to get an auth token that it
 * doesn't have cached, from any thread; and it takes user data without a value. Used as a Robolectric shadow by the start driver and the tests.
 */
@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager
{
	/**
	 * A request to the authenticator.
	 */
	public interface Request
	{
		void send(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
	}


	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures, Bundle addAccountOptions,
		Activity activity, AccountManagerCallback<Bundle> callback, Handler handler)
	{
		Bundle result = call((authenticator, response) -> authenticator.addAccount(response, accountType, authTokenType, requiredFeatures,
			addAccountOptions == null ? new Bundle() : addAccountOptions));
		Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
		if (activity != null && intent != null)
		{
			activity.startActivity(intent);
		}
		return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
	}


	@Implementation
	@Override
	protected boolean addAccountExplicitly(Account account, String password, Bundle userdata)
	{
		// like Android's account manager, a key without a value is left unset
		Bundle values = new Bundle();
		if (userdata != null)
		{
			for (String key : userdata.keySet())
			{
				if (userdata.get(key) != null)
				{
					values.putString(key, userdata.get(key).toString());
				}
			}
		}
		return super.addAccountExplicitly(account, password, values);
	}


	@Implementation
	@Override
	protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure)
	{
		String token = peekAuthToken(account, authTokenType);
		if (token == null)
		{
			Bundle result = call((authenticator, response) -> authenticator.getAuthToken(response, account, authTokenType, new Bundle()));
			if (result.containsKey(AccountManager.KEY_ERROR_CODE))
			{
				throw SystemAccountManager.<RuntimeException> sneaky(new AuthenticatorException(result.getString(AccountManager.KEY_ERROR_MESSAGE)));
			}
			token = result.getString(AccountManager.KEY_AUTHTOKEN);
			setAuthToken(account, authTokenType, token);
		}
		return token;
	}


	/**
	 * Throws a checked exception that the shadowed method declares but the shadow can't.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneaky(Throwable t) throws T
	{
		throw (T) t;
	}


	/**
	 * Binds the AuthenticationService and sends it a request on the calling thread, returns the result bundle. The service is created on the main
	 * thread, as Android does: a caller on another thread waits until the main looper has run that.
	 */
	public static Bundle call(Request request)
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		final List<Bundle> results = new ArrayList<>();
		FutureTask<IBinder> bind = new FutureTask<>(() -> Robolectric.setupService(AuthenticationService.class).onBind(
			new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			bind.run();
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(bind);
		}
		try
		{
			request.send(IAccountAuthenticator.Stub.asInterface(bind.get()), new IAccountAuthenticatorResponse.Stub()
			{
				@Override
				public void onResult(Bundle result)
				{
					results.add(result);
				}


				@Override
				public void onRequestContinued()
				{
				}


				@Override
				public void onError(int errorCode, String errorMessage)
				{
					Bundle result = new Bundle();
					result.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
					results.add(result);
				}
			});
		}
		catch (RemoteException | InterruptedException | ExecutionException e)
		{
			throw new AssertionError(e);
		}
		return results.get(0);
	}
}
