/*
 * A view onto one row of three parallel lists: name, subtitle and value are all read at the same
 * position index, and the setters write straight into the shared lists rather than into copies.
 */
package org.dmfs.dialogtoolbox.activities;

import java.util.List;

final class SelectionItem
{
	final MultiselectActivity activity;

	final int position;
	private final List names;
	private final List subtitles;
	private final List values;


	protected SelectionItem(MultiselectActivity activity, int position, List names, List subtitles, List keys)
	{
		this.activity = activity;
		this.position = position;
		this.names = names;
		this.subtitles = subtitles;
		this.values = keys;
	}


	public final String getName()
	{
		return (String) this.names.get(position);
	}


	public final void setValue(int mKey)
	{
		// The int is autoboxed to an Integer, which matches the cast in getValue.
		this.values.set(position, mKey);
	}


	public final void setName(String name)
	{
		this.names.set(position, name);
	}


	public final String getSubtitle()
	{
		return (String) this.subtitles.get(position);
	}


	public final int getValue()
	{
		return (Integer) this.values.get(position);
	}

}
