/*
 * Collects a name and a read-write choice for a new account and returns them to the caller as the
 * activity result. onCreate reads its defaults from the launching intent's extras. onOkClick
 * rejects an empty name, a name already used by an account of the given type, and a name
 * containing an apostrophe. It also asks for confirmation before a read-only choice. Each failure
 * opens a numbered dialog built by onCreateDialog. A valid name finishes with RESULT_OK, while
 * onBackClick finishes with RESULT_CANCELED.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.dmfs.caldav.lib.LayoutIds;
import org.dmfs.caldav.lib.StringIds;
import org.dmfs.caldav.lib.ViewIds;

/**
 * An activity to ask the user to specify the new account name.
 */
public class GetAccountNameActivity extends Activity
{

	private AccountManager accountManager;
	EditText accountNameEdit;
	CheckBox readWriteCheckBox;
	private String accountType;
	private boolean initialReadWrite;


	public void onBackClick(View v)
	{
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		accountManager = AccountManager.get(this);
		setContentView(LayoutIds.get_account_name);
		final Intent intent = getIntent();
		final String defAccountName = intent.getStringExtra("aname");
		intent.getStringExtra("mail");
		final boolean readOnly = intent.getBooleanExtra("rw", false);
		accountType = intent.getStringExtra("atype");
		accountNameEdit = (EditText) findViewById(ViewIds.account_name);
		readWriteCheckBox = (CheckBox) findViewById(ViewIds.read_write);
		if (!TextUtils.isEmpty(defAccountName))
		{
			accountNameEdit.setText(defAccountName);
		}
		// Records the checkbox state as inflated from the layout. onOkClick compares the current
		// state against it to decide whether unchecking needs confirmation.
		initialReadWrite = readWriteCheckBox.isChecked() ? true : false;
		// When the "rw" extra is true, the box is forced on and then disabled, so the user cannot
		// clear it. Otherwise it keeps the layout's state.
		readWriteCheckBox.setChecked(readOnly || initialReadWrite ? true : false);
		readWriteCheckBox.setEnabled(readOnly == true ? false : true);
		// The "romessage" extra fills the info view with the read-only explanation.
		if (intent.getBooleanExtra("romessage", false))
		{
			TextView tv = (TextView) findViewById(ViewIds.read_only_info);
			tv.setText(getString(StringIds.read_only_message));
		}
	}


	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Ids 1 to 3 share one error dialog that differs only in its message: 1 means the name
		// exists, 2 means it is empty, and 3 means it contains an apostrophe. Id 4 asks to confirm
		// read-only, and any other id yields null.
		switch (id)
		{
			case 1:
			case 2:
			case 3:
			{
				String message = "";
				switch (id)
				{
					case 1:
						message = getString(StringIds.account_name_exists);
						break;
					case 2:
						message = getString(StringIds.account_name_empty);
						break;
					case 3:
						message = getString(StringIds.account_name_invalid_character);
						break;
				}
				dialog = new AlertDialog.Builder(this)
					.setTitle(getString(StringIds.account_name_error_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new AccountNameDismissListener(this))
					.create();
				break;
			}
			case 4:
			{
				dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(StringIds.confirm_read_only_title))
					.setMessage(getString(StringIds.confirm_read_only_message))
					.setPositiveButton(android.R.string.ok, new AccountNameConfirmListener(this))
					.create();
				break;
			}
			default:
			{
				dialog = null;
			}
		}

		return dialog;
	}


	@SuppressWarnings("deprecation")
	public void onOkClick(View v)
	{
		final String name = accountNameEdit.getText().toString();
		if (!TextUtils.isEmpty(name))
		{
			final String atype = this.accountType;
			final Account[] accounts = accountManager.getAccountsByType(atype);
			boolean found = false;
			for (Account account : accounts)
			{
				// The comparison is exact and case-sensitive, so "Work" and "work" count as
				// different names.
				if (account.name.equals(name))
				{
					found = true;
					break;
				}
			}
			if (found)
			{
				showDialog(1);
				return;
			}

			// reject names with ' in them
			if (name.contains("'"))
			{
				showDialog(3);
				return;
			}

			// Confirmation is asked only when the box started checked and the user cleared it. For
			// example, if the box starts checked and the user unchecks it, dialog 4 opens instead
			// of the activity finishing.
			if (!readWriteCheckBox.isChecked() && initialReadWrite)
			{
				// confirm read only
				showDialog(4);
				return;
			}

			{
				// The result carries the chosen name under "aname" and the checkbox state under
				// "rw".
				final Intent intent = new Intent();
				intent.putExtra("aname", name);
				intent.putExtra("rw", readWriteCheckBox.isChecked() ? true : false);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		else
		{
			showDialog(2);
		}
	}
}
