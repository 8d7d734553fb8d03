/*
 * Returns the typed account name as the extra "aname" and the read-write checkbox state as the
 * boolean extra "rw". It returns them to the caller with RESULT_OK and then finishes the activity.
 */
package org.dmfs.carddav.authenticator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class GetAccountNameSaveListener implements DialogInterface.OnClickListener
{
	final GetAccountNameActivity activity;


	GetAccountNameSaveListener(GetAccountNameActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		final String name = activity.nameField.getText().toString();
		Intent result = new Intent();
		result.putExtra("aname", name);
		result.putExtra("rw", activity.readWriteBox.isChecked());
		// The result is set before finish so that the caller receives it.
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}
}
