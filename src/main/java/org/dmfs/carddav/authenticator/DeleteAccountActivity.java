/*
 * Asks the user to confirm removal of the account passed as the "account" extra. onCreate fills
 * the layout with the account name, plus the label and icon of the authenticator registered for
 * the account's type. onCancelClick closes without changes. onOkClick asks the account manager to
 * remove the account and then closes.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.dmfs.carddav.lib.LayoutIds;
import org.dmfs.carddav.lib.ViewIds;
import org.dmfs.log.Logger;

/**
 * A dialog activity to confirm deletion of an account.
 * 
 */
public class DeleteAccountActivity extends Activity
{
	private Account account;


	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, and the left icon drawable can
		// only be set once the content is in place.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(LayoutIds.confirmAccountDeletion);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);

		account = getIntent().getParcelableExtra("account");

		TextView tv = (TextView) findViewById(ViewIds.account_name);
		if (tv != null)
		{
			tv.setText(account.name);
		}

		AccountManager am = AccountManager.get(this);
		PackageManager pm = getPackageManager();
		for (AuthenticatorDescription desc : am.getAuthenticatorTypes())
		{
			// Only the first authenticator whose type matches the account's is used. If its
			// package can't be resolved, the label and icon stay as the layout defines them.
			if (TextUtils.equals(account.type, desc.type))
			{
				tv = (TextView) findViewById(ViewIds.account_type);

				ImageView icon = (ImageView) findViewById(android.R.id.icon);

				try
				{
					ApplicationInfo appInfo = pm.getApplicationInfo(desc.packageName, PackageManager.GET_META_DATA);

					if (tv != null)
					{
						tv.setText(pm.getText(desc.packageName, desc.labelId, appInfo));
					}
					if (icon != null)
					{
						icon.setImageDrawable(pm.getDrawable(desc.packageName, desc.iconId, appInfo));
					}
				}
				catch (NameNotFoundException e)
				{
					Logger.warn("org.dmfs.authenticator.DeleteAccountActivity", "no package for authenticator " + desc.packageName + " found", e);
					return;
				}
				break;
			}
		}

	}


	public void onCancelClick(View v)
	{
		finish();
	}


	public void onOkClick(View v)
	{
		AccountManager am = AccountManager.get(this);
		am.getAuthenticatorTypes();
		// Removal runs asynchronously with no callback, so the activity closes without waiting for
		// or checking the outcome.
		am.removeAccount(account, null, null);

		finish();

	}

}
