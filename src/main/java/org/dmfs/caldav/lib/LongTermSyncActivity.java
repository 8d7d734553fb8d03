package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import external.android.provider.ProviderConstants;

/**
 * An (invisible) Activity that requests a long-term sync for the account given in the Intent Extra "account" and finishes immediately.
 */
public class LongTermSyncActivity extends PreferenceActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Without an account extra, no sync is requested and the activity just finishes.
		if (intent.hasExtra("account"))
		{
			Account account = (Account) intent.getParcelableExtra("account");

			// launch immediate sync
			Bundle extras = new Bundle();
			// The extra travels in the request bundle to the sync adapter and marks this as a
			// long-term sync.
			extras.putString("sync_window", "long_term");
			ContentResolver.requestSync(account, ProviderConstants.AUTHORITY, extras);

			// display some information about this.
			Toast.makeText(this, StringIds.longTermSyncStarted, Toast.LENGTH_SHORT).show();
		}
		// stop activity immediately
		finish();
	}
}
