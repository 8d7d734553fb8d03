/*
 * Holds the values of one group row in final fields set once by the constructor; being
 * package-private, only code in org.dmfs.contacts can create or read it.
 */
package org.dmfs.contacts;

/**
 * The cached values of a group row of the contacts provider.
 */
final class GroupInfo
{
	final String title;
	final long id;
	final String accountType;
	final String accountName;
	final String systemId;
	final String notes;
	final int visible;
	final String groupType;


	GroupInfo(String title, long id, String accountType, String accountName, String systemId, String notes, int visible, String groupType)
	{
		this.title = title;
		this.id = id;
		this.accountType = accountType;
		this.accountName = accountName;
		this.systemId = systemId;
		this.notes = notes;
		this.visible = visible;
		this.groupType = groupType;
	}
}
