package org.dmfs.tasks;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.a;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Binds rows showing name, account, colour and a checkbox. States stored in selected override the
 * cursor's checked column.
 */
final class ListSelectionAdapter extends a
{
	final StringIds parent;
	LayoutInflater inflater;
	/**
	 * checked states by row id that override the state from the cursor
	 */
	HashMap selected = new HashMap();
	private int nameColumn;
	private int colorColumn;
	private int checkedColumn;
	private int accountColumn;


	public ListSelectionAdapter(StringIds parent, Context context)
	{
		super(context);
		this.parent = parent;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	/**
	 * Toggles the stored checked state of a row. An existing state is removed, otherwise the given state is stored.
	 * 
	 * @return <code>true</code> if a state has been stored, <code>false</code> if it has been removed.
	 */
	static boolean toggleSelection(ListSelectionAdapter adapter, long rowid, boolean checked)
	{
		boolean stored;
		// Keys are autoboxed Longs on both put and lookup. A second toggle removes the override
		// and ignores checked, so the row falls back to the cursor value.
		if (adapter.selected.containsKey(rowid))
		{
			adapter.selected.remove(Long.valueOf(rowid));
			stored = false;
		}
		else
		{
			adapter.selected.put(rowid, checked);
			stored = true;
		}
		return stored;
	}


	@Override
	public final void a(View view, Cursor cursor)
	{
		String name = cursor.getString(nameColumn);
		ViewHolder holder = (ViewHolder) view.getTag();

		// set the title
		holder.title.setText(name);

		// set the subtitle from cursor
		holder.subtitle.setText(cursor.getString(accountColumn));

		// set the list color
		int colorInt = cursor.getInt(colorColumn);
		holder.colorView.setBackgroundColor(colorInt);

		// set the checked flag
		if (!cursor.isNull(checkedColumn))
		{
			// we have the checked column
			long rowid = cursor.getLong(0);
			boolean isChecked;
			// The row id comes from column 0. A stored override wins, and otherwise only a cursor
			// value of 1 counts as checked.
			if (selected.containsKey(rowid))
			{
				isChecked = (Boolean) selected.get(rowid);
			}
			else
			{
				isChecked = cursor.getInt(checkedColumn) == 1;
			}
			holder.checkBox.setChecked(isChecked);
		}
		else
		{
			Object stored = selected.get(cursor.getLong(0));
			holder.checkBox.setChecked(stored != null && (Boolean) stored);
		}
	}


	@Override
	public final Cursor b(Cursor newCursor)
	{
		// Column indexes are resolved again for every new cursor before it reaches super.b(). A
		// null cursor resets them to -1.
		if (newCursor != null)
		{
			nameColumn = newCursor.getColumnIndex("list_name");
			colorColumn = newCursor.getColumnIndex("list_color");
			checkedColumn = newCursor.getColumnIndex(parent.checkedColumnName);
			accountColumn = newCursor.getColumnIndex("account_name");
		}
		else
		{
			nameColumn = -1;
			colorColumn = -1;
			checkedColumn = -1;
			accountColumn = -1;
		}

		return super.b(newCursor);
	}


	@Override
	public final View b()
	{
		// The holder is stored as the view tag, so a(View, Cursor) reuses the child lookups.
		View view = inflater.inflate(LayoutIds.ListItemLayout, null);
		ViewHolder holder = new ViewHolder(this);
		holder.title = (TextView) view.findViewById(android.R.id.text1);
		holder.subtitle = (TextView) view.findViewById(android.R.id.text2);
		holder.colorView = view.findViewById(ViewIds.ListColorView);
		holder.checkBox = (CheckBox) view.findViewById(ViewIds.ListCheckBox);
		view.setTag(holder);

		return view;
	}


	public final void clearSelection()
	{
		selected.clear();
	}


	/**
	 * Returns the live map rather than a copy, so callers' changes reach the adapter.
	 */
	public final HashMap getSelection()
	{
		return selected;
	}
}
