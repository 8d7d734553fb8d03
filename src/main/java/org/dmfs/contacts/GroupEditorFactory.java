package org.dmfs.contacts;

/**
 * Factory interface for {@link GroupEditor}s.
 * 
 */
public interface GroupEditorFactory
{
	/**
	 * Create a new group editor for an existing group.
	 * 
	 * @see {@link GroupEditor#GroupEditor(String, String, long, BatchOperations, BatchOperations)}
	 * 
	 * @param groupId
	 *            The id of the group.
	 */
	public GroupEditor editorForId(long groupId);

	/**
	 * Create a new group editor for an existing group.
	 * 
	 * @see {@link GroupEditor#GroupEditor(String, String, String, BatchOperations, BatchOperations)}
	 * 
	 * @param uid
	 *            The source of the group.
	 */
	public GroupEditor editorForSource(String uid);
	
	/**
	 * In GroupManager, visits stored memberships and then pending ones. It returns false when a
	 * cursor cannot be obtained, possibly after some rows were already visited.
	 */
	public boolean forEachMembership(long groupId, CursorVisitor visitor);

	/**
	 * Create a new group editor.
	 * 
	 * @see {@link GroupEditor#GroupEditor(String, String, BatchOperations, BatchOperations)}
	 */
	public GroupEditor newEditor();
}
