/*
 * Lets the user choose a name for a new account and decide on read-write access, then returns both
 * to the caller. The launching intent may preset the name ("aname"), force read-write ("rw"), give
 * the account type used for the duplicate check ("atype") and ask for a read-only notice
 * ("romessage"). onOkClick checks the name and then shows an error or warning dialog by id, built
 * in onCreateDialog. If the checks pass, it finishes with RESULT_OK and the extras "aname" and
 * "rw"; Cancel finishes with RESULT_CANCELED.
 */
package org.dmfs.carddav.authenticator;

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

import org.dmfs.carddav.lib.LayoutIds;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.carddav.lib.ViewIds;

public class GetAccountNameActivity extends Activity
{

	EditText nameField;
	CheckBox readWriteBox;
	private AccountManager accountManager;
	private String accountType;
	/**
	 * Checkbox state as inflated from the layout, before any forcing; lets onOkClick detect that
	 * the user cleared a read-write default.
	 */
	private boolean originallyReadWrite;


	/*
	 * This is called by the 'Cancel' button
	 */
	public void onBackClick(View view)
	{
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		accountManager = AccountManager.get(this);

		setContentView(LayoutIds.name_query);

		Intent intent = getIntent();
		String host = null;
		/*
		 * If this flag is set the read-write option is forced on and can't be changed by the user.
		 */
		boolean forceReadsWrite = false;

		host = intent.getStringExtra("aname");
		forceReadsWrite = intent.getBooleanExtra("rw", false);
		accountType = intent.getStringExtra("atype");

		nameField = (EditText) findViewById(ViewIds.account_name);
		readWriteBox = (CheckBox) findViewById(ViewIds.rw);

		if (!TextUtils.isEmpty(host))
		{
			nameField.setText(host);
		}
		originallyReadWrite = readWriteBox.isChecked();
		// A forced flag checks and locks the box; otherwise the layout default is kept and stays
		// editable.
		readWriteBox.setChecked(forceReadsWrite || originallyReadWrite);
		readWriteBox.setEnabled(!forceReadsWrite);

		if (intent.getBooleanExtra("romessage", false))
		{
			TextView tv = (TextView) findViewById(ViewIds.rw_message);
			tv.setText(getString(StringIds.readOnlyMessage));
		}
	}


	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Ids 1 to 3 share one error dialog that differs only in its message; id 4 is the
		// read-only warning with yes and no choices. The managed dialog API builds each id once
		// and then reuses it.
		switch (id)
		{
			case 1:
			case 2:
			case 3:
				String msg = "";
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(StringIds.errorTitle)).setIcon(android.R.drawable.ic_dialog_alert);
				switch (id)
				{
					case 1:
						msg = getString(StringIds.accountExists);
						break;
					case 2:
						msg = getString(StringIds.emptyName);
						break;
					case 3:
						msg = getString(StringIds.invalidName);
						break;
				}
				builder.setMessage(msg).setPositiveButton(android.R.string.ok, new GetAccountNameDismissListener(this));
				dialog = builder.create();
				break;
			case 4:
				AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(StringIds.warningTitle)).setMessage(getString(StringIds.readOnlyWarning))
					.setPositiveButton(android.R.string.yes, new GetAccountNameSaveListener(this))
					.setNegativeButton(android.R.string.no, new GetAccountNameCancelListener(this));
				dialog = warningBuilder.create();
				break;
		}
		return dialog;
	}


	/*
	 * This is called by the 'Continue' button
	 */
	public void onOkClick(View view)
	{
		String name = nameField.getText().toString();
		if (!TextUtils.isEmpty(name))
		{
			boolean alreadyExists = false;
			AccountManager am = accountManager;
			String type = accountType;
			Account[] accounts = am.getAccountsByType(type);
			for (Account a : accounts)
			{
				if (a.name.equals(name))
				{
					alreadyExists = true;
					break;
				}
			}
			// Order of checks: an exact, case-sensitive match with an existing account of the type
			// gives 1, then an apostrophe in the name gives 3. An empty name gives 2 before either
			// check.
			if (alreadyExists)
			{
				showDialog(1);
			}
			else if (name.contains("'"))
			{
				showDialog(3);
			}
			else if (readWriteBox.isChecked() || !originallyReadWrite)
			{
				Intent i = new Intent();
				i.putExtra("aname", name);
				i.putExtra("rw", readWriteBox.isChecked());
				setResult(RESULT_OK, i);
				finish();
			}
			else
			{
				showDialog(4);
			}
		}
		else
		{
			// Empty names not allowed
			showDialog(2);
		}
	}

}
