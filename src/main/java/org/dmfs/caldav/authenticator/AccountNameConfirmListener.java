/*
 * Confirms the account-name dialog: a click returns the typed name as "aname" and the read-write
 * checkbox state as "rw" in a RESULT_OK intent.
 */
package org.dmfs.caldav.authenticator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class AccountNameConfirmListener implements DialogInterface.OnClickListener
{
	final GetAccountNameActivity activity;


	AccountNameConfirmListener(GetAccountNameActivity accountNameActivity)
	{
		activity = accountNameActivity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		String accountName = activity.accountNameEdit.getText().toString();

		Intent ret = new Intent();

		ret.putExtra("aname", accountName);

		ret.putExtra("rw", activity.readWriteCheckBox.isChecked());

		// The result is set before finish so that the caller receives this intent when the
		// activity closes.
		activity.setResult(Activity.RESULT_OK, ret);
		activity.finish();
	}
}
