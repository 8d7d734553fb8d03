package org.dmfs.caldav.syncadapter;

import java.lang.reflect.Field;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.stubs.RadicaleServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;


/**
 * What the calendar and the task sync tests share: the account on Radicale, the sync adapter of a sync service and a look-up in
 * a provider.
 */
public final class SyncTests
{
	private SyncTests()
	{
	}


	/**
	 * Adds the account "test" that signs in to Radicale with a password.
	 */
	static Account addAccount(Context context)
	{
		Account account = new Account("test", AuthenticatorHelper.getAccountType(context));
		AccountManager accountManager = AccountManager.get(context);
		accountManager.addAccountExplicitly(account, null, null);
		accountManager.setUserData(account, "USER", RadicaleServer.USER);
		accountManager.setAuthToken(account, "password:", Obfuscators.INSTANCE.obfuscate(context, RadicaleServer.PASSWORD));
		return account;
	}


	/**
	 * Creates the given sync service and returns the sync adapter that it keeps in its static field syncAdapter.
	 */
	public static Object createAdapter(Class<? extends Service> service) throws Exception
	{
		// the service keeps the first test's application for the process, each test has a new one
		Field field = service.getDeclaredField("syncAdapter");
		field.setAccessible(true);
		field.set(null, null);
		Robolectric.buildService(service).create();
		return field.get(null);
	}


	/**
	 * Returns the first column of the first row of the query, <code>null</code> if there is none.
	 */
	public static String first(Uri uri, String column, String selection, String... args)
	{
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { column }, selection, args, null);
		try
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}
}
