package org.dmfs.carddav.lib;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Lets the user pick a provider for a new account. With only one provider it skips the list and
 * starts setup for it directly.
 */
public class AccountChooserActivity extends AccountAuthenticatorActivity implements AdapterView.OnItemClickListener
{
	private ProviderAdapter adapter;


	private void launchSetupAccount(ProviderInfo provider)
	{
		// Forwards the caller's extras to the setup activity, then adds the provider icon and
		// sign-up link.
		Bundle parameters = new Bundle(getIntent().getExtras());
		Intent setupIntent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", Uri.parse(provider.url));
		// Restricts the setup intent to this app's own package.
		setupIntent.setPackage(getPackageName());
		setupIntent.putExtras(parameters);
		setupIntent.putExtra("provider_icon", provider.iconResId);
		setupIntent.putExtra("sign_up_link", provider.signUpLink);

		startActivityForResult(setupIntent, 0);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		setResult(resultCode, data);
		// With a single option there is no list to return to, so any result ends this activity.
		if (resultCode == AccountAuthenticatorActivity.RESULT_OK || adapter.getCount() == 1)
		{
			// either the result is an OK or there's only one option, so don't show this activity again and finish it
			finish();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Account[] accounts = AccountManager.get(this).getAccountsByType(getString(StringIds.accountType));
		adapter = new ProviderAdapter(this, this, accounts);

		// The theme must be set before super.onCreate so that the inflated list uses it.
		if (adapter.getCount() > 1)
		{
			// we have more that one option
			if (Build.VERSION.SDK_INT >= 14)
			{
				// use the device default theme on Android 4.0 and above
				setTheme(android.R.style.Theme_DeviceDefault);
			}
			else
			{
				setTheme(android.R.style.Theme);
			}
			super.onCreate(savedInstanceState);
			setContentView(LayoutIds.chooser);
			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
		}
		else
		{
			// there is only one option, so launch this automatically
			super.onCreate(savedInstanceState);
			// Only launch on first creation. After recreation the setup activity has already been
			// started.
			if (savedInstanceState == null)
			{
				launchSetupAccount(adapter.getProvider(0));
			}
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		launchSetupAccount(adapter.getProvider(position));
	}

}
