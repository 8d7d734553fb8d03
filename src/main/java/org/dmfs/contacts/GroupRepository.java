package org.dmfs.contacts;

public interface GroupRepository
{
	/**
	 * The default group of this repository.
	 * 
	 * @return A {@link ContactEditor}.
	 */
	public ContactEditor getDefault();
	
	/**
	 * Counterpart of getBySource, keyed by the group's row id.
	 */
	public ContactEditor getById(long id);
	
	/**
	 * Get the group with the given source ID.
	 * 
	 * @param source
	 *            The source ID.
	 * 
	 * @return A {@link ContactEditor}.
	 */
	public ContactEditor getBySource(String source);
	
	/**
	 * Returns a boolean, like forEachMembership in GroupEditorFactory.
	 */
	public boolean forEachMember(long groupId, CursorHandler handler);
}
