package org.dmfs.dialogtoolbox.activities;

import android.content.DialogInterface;
import android.util.Log;

final class PasswordCancelListener implements DialogInterface.OnCancelListener
{

	final PasswordQuery query;


	PasswordCancelListener(PasswordQuery passwordQuery)
	{
		this.query = passwordQuery;
	}


	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// Interrupts the worker and then blocks until it ends. The query is therefore aborted only
		// after checkPassword has returned.
		query.verifyThread.cancel();
		// wait until thread terminates
		try
		{
			query.verifyThread.join();
		}
		catch (InterruptedException e)
		{
			Log.e("org.dmfs.dialogtoolbox.activities.PasswordQuery", "thread canceled");
		}
		query.finishWithResult(PasswordQuery.ABORTED);
	}

}
