/*
 * Dialog button click listener tied to a MultiselectActivity; a click runs no code and changes no
 * activity state.
 */
package org.dmfs.dialogtoolbox.activities;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	final MultiselectActivity activity;


	CancelClickListener(MultiselectActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}

}
