/*
 * A two-line list row that can be checked: the Checkable calls, which a ListView in choice mode
 * uses to mark rows, are passed to a CheckBox found by android.R.id.checkbox once inflation
 * finishes.
 */
package org.dmfs.dialogtoolbox.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TwoLineListItem;

import org.dmfs.dialogtoolbox.DialogToolboxLayouts;

/**
 * A multi select variant of {@link TwoLineListItem}.
 */
public class TwoLineMultiSelectListItem extends TwoLineListItem implements Checkable
{
	private CheckBox checkBox;


	public static int getLayoutId()
	{
		return DialogToolboxLayouts.listitem_layout;
	}


	/**
	 * @see android.widget.TwoLineListItem#TwoLineListItem(Context, AttributeSet, int)
	 * */
	public TwoLineMultiSelectListItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	/**
	 * @see android.widget.TwoLineListItem#TwoLineListItem(Context, AttributeSet)
	 * */
	public TwoLineMultiSelectListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	/**
	 * @see android.widget.TwoLineListItem#TwoLineListItem(Context)
	 * */
	public TwoLineMultiSelectListItem(Context context)
	{
		super(context);
	}


	/**
	 * @see android.widget.TwoLineListItem#onFinishInflate()
	 * */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// The CheckBox is looked up only here, so isChecked, setChecked and toggle need inflation
		// to have finished and a child with id android.R.id.checkbox; before that, or without such
		// a child, they throw NullPointerException.
		checkBox = (CheckBox) this.findViewById(android.R.id.checkbox);
	}


	/**
	 * @see android.widget.Checkable#isChecked()
	 * */
	@Override
	public boolean isChecked()
	{
		// The checkbox is the only store of checked state; the row keeps no flag of its own.
		return checkBox.isChecked();
	}


	/**
	 * @see android.widget.Checkable#setChecked(boolean)
	 * */
	@Override
	public void setChecked(boolean checked)
	{
		checkBox.setChecked(checked);
	}


	/**
	 * @see android.widget.Checkable#toggle()
	 * */
	@Override
	public void toggle()
	{
		checkBox.toggle();
	}
}
