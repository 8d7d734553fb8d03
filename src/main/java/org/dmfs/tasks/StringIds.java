package org.dmfs.tasks;

/**
 * The owner of a {@link ListSelectionAdapter}. It names the cursor column that holds the checked state of a task list.
 */
final class StringIds
{
	String checkedColumnName;
}
