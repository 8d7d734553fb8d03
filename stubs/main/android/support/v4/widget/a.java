package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Stand-in for the support library's cursor adapter (the support library is not served here), under the name the code
 * extends. Only the members the code calls: the constructor, bindView as a(View, Cursor), newView as b() and swapCursor as
 * b(Cursor). It lists the rows of its cursor, the first column is the row id.
 */
public abstract class a extends BaseAdapter
{
	private Cursor mCursor;


	public a(Context context)
	{
	}


	/**
	 * Binds the current row of the cursor to the given view.
	 */
	public abstract void a(View view, Cursor cursor);


	/**
	 * Returns a new view for a row.
	 */
	public abstract View b();


	/**
	 * Replaces the cursor and returns the old one.
	 */
	public Cursor b(Cursor newCursor)
	{
		Cursor old = mCursor;
		mCursor = newCursor;
		if (newCursor != null)
		{
			notifyDataSetChanged();
		}
		else
		{
			notifyDataSetInvalidated();
		}
		return old;
	}


	@Override
	public int getCount()
	{
		return mCursor == null ? 0 : mCursor.getCount();
	}


	@Override
	public Object getItem(int position)
	{
		return mCursor != null && mCursor.moveToPosition(position) ? mCursor : null;
	}


	@Override
	public long getItemId(int position)
	{
		return mCursor != null && mCursor.moveToPosition(position) ? mCursor.getLong(0) : 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView != null ? convertView : b();
		mCursor.moveToPosition(position);
		a(view, mCursor);
		return view;
	}
}
