/*
 * Fixed layout ids; MultiselectActivity and PasswordQuery load their screens and list rows from
 * these constants.
 */
package org.dmfs.dialogtoolbox;

/**
 * Layout resource ids.
 */
public final class LayoutIds
{
	public static final int multiselectLayout = 2130903071;
	public static final int listItemLayout = 2130903072;
	public static final int checkedItemLayout = 2130903073;
	public static final int passwordLayout = 2130903076;
}
