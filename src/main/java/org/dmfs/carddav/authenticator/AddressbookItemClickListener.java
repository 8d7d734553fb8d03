/*
 * Returns the tapped addressbook to whoever started SelectAddressbookActivity: its url and name go
 * into the result intent as extras "url" and "name" with RESULT_OK, and the activity finishes.
 */
package org.dmfs.carddav.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class AddressbookItemClickListener implements AdapterView.OnItemClickListener
{

	final SelectAddressbookActivity activity;


	AddressbookItemClickListener(SelectAddressbookActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onItemClick(AdapterView parent, View childView, int position, long id)
	{
		Intent data = new Intent();

		// The list position indexes activity.entries directly, so that list must be in the same
		// order as the adapter's rows.
		final Addressbook addressbook = (Addressbook) activity.entries.get(position);

		data.putExtra("url", addressbook.url);
		data.putExtra("name", addressbook.name);
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}
}
