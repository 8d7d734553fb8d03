/*
 * Orders SelectionItem objects by name without regard to case, so a list of items can be sorted
 * alphabetically.
 */
package org.dmfs.dialogtoolbox.activities;

import java.util.Comparator;

/**
 * A comparator to compare {@link SelectionItem}s alphabetically by their name.
 */
final class ItemNameComparator implements Comparator
{
	final MultiselectActivity activity;


	ItemNameComparator(MultiselectActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final int compare(Object object1, Object object2)
	{
		// Both arguments must be SelectionItem instances, or the cast throws ClassCastException.
		final SelectionItem item1 = (SelectionItem) object1;
		final SelectionItem item2 = (SelectionItem) object2;

		return (item1.getName()).compareToIgnoreCase(item2.getName());
	}
}
