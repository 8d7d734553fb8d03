package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Comparator;

import org.dmfs.carddav.lib.StringIds;
import org.dmfs.log.Logger;

/**
 * Shows a list of accounts for a specific authenticator.
 * 
 */
public class AccountListActivity extends PreferenceActivity implements OnAccountsUpdateListener
{
	private AccountManager accountManager;
	private PreferenceScreen accountScreen;
	private OnPreferenceClickListener accountClickListener = new AccountPreferenceClickListener(this);
	private Account[] accounts;
	String accountType;
	private final Comparator accountComparator = new AccountNameComparator(this);


	/**
	 * Starts the activity named by the ACTION extra, limited to this package, passing the caller's
	 * remaining extras plus the account under "account".
	 */
	final void launchAccountAction(Account account)
	{
		/*
		 * Take extras from the intent, remove the launcher extras and add the account.
		 */
		Bundle args = getIntent().getExtras();
		// The launching intent must carry extras with the ACTION entry.
		Intent intent = new Intent(args.getString("org.dmfs.authenticator.AccountListActivity.ACTION"));
		intent.setPackage(getPackageName());

		/*
		 * Remove special launcher extras.
		 */
		args.remove("org.dmfs.authenticator.AccountListActivity.ACTION");
		args.remove("org.dmfs.authenticator.AccountListActivity.TITLE");
		args.remove("org.dmfs.authenticator.AccountListActivity.ACCOUNT_TYPE");

		intent.putExtras(args);
		intent.putExtra("account", account);
		try
		{
			startActivity(intent);
		}
		catch (Exception e)
		{
			Logger.error("org.dmfs.authenticator.AccountListActivity", "could not launch activity " + intent.getAction());
			Toast.makeText(this, StringIds.launchFailed, Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public void onAccountsUpdated(Account[] accounts)
	{
		// The list is rebuilt from scratch on every update.
		accountScreen.removeAll();

		this.accounts = accounts;

		// Sorts the received array in place before filtering.
		Arrays.sort(accounts, accountComparator);

		for (Account account : accounts)
		{
			// The listener reports accounts of all types, so only those of accountType are listed.
			if (TextUtils.equals(accountType, account.type))
			{
				Preference accountPreference = new Preference(this);
				accountPreference.setTitle(account.name);
				accountPreference.setOnPreferenceClickListener(accountClickListener);
				accountScreen.addPreference(accountPreference);
			}
		}

	}


	@Override
	@SuppressWarnings("deprecation")
	public final void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();

		/*
		 * Get the title from the intent, if any.
		 */
		String title = intent.getStringExtra("org.dmfs.authenticator.AccountListActivity.TITLE");
		if (title != null)
		{
			/*
			 * If there is a title given overwrite the label, otherwise the label set on the manifest will be kept.
			 */
			setTitle(title);
		}

		/*
		 * if account is given, use it's account type
		 */
		Account account = intent.getParcelableExtra("account");
		// An "account" extra takes precedence over the ACCOUNT_TYPE extra.
		if (account != null)
		{
			accountType = account.type;
		}
		else
		{
			/*
			 * Otherwise take the account type from the extras.
			 */
			accountType = intent.getStringExtra("org.dmfs.authenticator.AccountListActivity.ACCOUNT_TYPE");
		}

		accountManager = AccountManager.get(this);
		accounts = accountManager.getAccountsByType(accountType);

		// super.onCreate runs in every branch, but in the list branch only after setTheme, which
		// must come first.
		if (accounts == null || accounts.length == 0)
		{
			/*
			 * No account of this type, so just finish the task.
			 */
			super.onCreate(savedInstanceState);
			finish();
		}
		else if (accounts.length == 1)
		{
			/*
			 * Just pick the one and only account.
			 */
			super.onCreate(savedInstanceState);
			// With exactly one account the list is skipped and its action launched directly.
			launchAccountAction(accounts[0]);

			finish();
		}
		else
		{
			/*
			 * Show a list of accounts.
			 */
			if (android.os.Build.VERSION.SDK_INT >= 14)
			{
				setTheme(android.R.style.Theme_DeviceDefault);
			}
			else
			{
				setTheme(android.R.style.Theme);
			}
			super.onCreate(savedInstanceState);

			accountScreen = getPreferenceManager().createPreferenceScreen(this);
			setPreferenceScreen(accountScreen);

			// Passing true calls onAccountsUpdated right away, which fills the screen; a null
			// handler delivers updates on the main thread.
			accountManager.addOnAccountsUpdatedListener(this, null, true);
		}
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		accountManager.removeOnAccountsUpdatedListener(this);
	}

}
