/*
 * Renders Addressbook entries as two-line list rows, with the name on the first line and the path
 * of its URL on the second. Rows are inflated from the layout resource given at construction or
 * reused from convertView.
 */
package org.dmfs.carddav.authenticator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TwoLineListItem;

import java.net.URI;
import java.util.List;

/**
* An Adapter to show available addressbooks
* 
*/
final class AddressbookAdapter extends ArrayAdapter<Addressbook>
{

	final SelectAddressbookActivity activity;
	private final int layoutResource;
	private final LayoutInflater inflater;


	public AddressbookAdapter(SelectAddressbookActivity activity, Context context, int textViewResourceId, List<Addressbook> objects)
	{
		super(context, textViewResourceId, objects);
		this.activity = activity;

		// The same resource id handed to ArrayAdapter is kept for inflating rows, so it must name
		// a layout whose root is a TwoLineListItem, or the cast in getView throws.
		layoutResource = textViewResourceId;
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		Addressbook cachedAddressbook = getItem(position);

		// sanity check, there should really be a cachedAddressbook here
		if (cachedAddressbook == null)
		{
			return null;
		}

		TwoLineListItem view;

		if (convertView == null)
		{
			view = (TwoLineListItem) inflater.inflate(layoutResource, parent, false);
		}
		else
		{
			view = (TwoLineListItem) convertView;
		}

		if (view.getText1() != null)
		{
			view.getText1().setText(cachedAddressbook.name);
		}

		if (view.getText2() != null)
		{
			// Only the path is shown, so a URL whose path is /dav/contacts/ displays just
			// /dav/contacts/; URI.create throws IllegalArgumentException on a malformed URL.
			view.getText2().setText(URI.create(cachedAddressbook.url).getPath());
		}

		return view;
	}

}
