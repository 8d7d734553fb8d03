/*
 * Lists the address books from the intent's "addressbooks" bundle extra, one Addressbook entry per
 * key together with that key's string value. Taps go to AddressbookItemClickListener. Back returns
 * RESULT_CANCELED with an empty intent, and Next does nothing.
 */
package org.dmfs.carddav.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.dmfs.carddav.lib.LayoutIds;
import org.dmfs.carddav.lib.ViewIds;

public class SelectAddressbookActivity extends Activity
{
	private Bundle extras;

	private ListView listView;
	/**
	 * Filled once in onCreate, then handed to the adapter.
	 */
	ArrayList entries = new ArrayList();

	AdapterView.OnItemClickListener itemClickListener = new AddressbookItemClickListener(this);


	public void onBackClick(View v)
	{
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}


	/**
	 * The body is empty, so a Next click neither sets a result nor finishes.
	 */
	public void onNextClick(View v)
	{
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.selectAddressbook);

		// get addressbooks
		extras = getIntent().getBundleExtra("addressbooks");
		// The extra must be present, since a missing bundle leaves extras null and this loop
		// throws. Entries follow the bundle's key set order, which is not defined.
		for (String addressbook : extras.keySet())
		{
			entries.add(new Addressbook(this, addressbook, extras.getString(addressbook)));
		}

		listView = (ListView) findViewById(ViewIds.addressbookList);
		listView.setAdapter(new AddressbookAdapter(this, this, LayoutIds.addressbookListItem, entries));
		listView.setOnItemClickListener(itemClickListener);
	}
}
