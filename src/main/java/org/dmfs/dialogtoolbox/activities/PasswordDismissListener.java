/*
 * Dialog click listener holding a PasswordQuery; a click runs no code and leaves the query
 * unchanged.
 */
package org.dmfs.dialogtoolbox.activities;

import android.content.DialogInterface;

final class PasswordDismissListener implements DialogInterface.OnClickListener
{
	final PasswordQuery query;


	PasswordDismissListener(PasswordQuery passwordQuery)
	{
		this.query = passwordQuery;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}

}
