/*
 * Models one contact group, built either from a raw-contacts cursor row (a status is derived from
 * the deleted, dirty and source-id columns) or from a Container element (status 6). It collects
 * GroupMembershipEntity members and one DisplayNameEntity. Members of a stored group are loaded
 * lazily through store.forEachMembership the first time getEntities runs. commitChanges chooses a
 * GroupEditor from store and writes, updates or deletes according to status, updatePending and the
 * dirty state of members.
 */
package org.dmfs.contacts;

import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import android.util.Base64;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.entities.DisplayNameEntity;
import org.dmfs.contacts.entities.GroupMembershipEntity;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Container;
import org.dmfs.g.property.values.Labelled;
import org.dmfs.g.property.values.Named;
import org.dmfs.util.DecodeException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An {@link Element} representing an AddressBook Group. It is also a {@link CursorVisitor} for group rows and a collector for {@link GroupMembershipEntity}s and
 * {@link DisplayNameEntity}.
 * 
 */
public final class Group implements CursorVisitor, Container, SyncEntityContainer
{
	/**
	 * -1 means the group has no stored row: getEntities then skips loading members and
	 * commitChanges does not use editorForId.
	 */
	private long rawId = -1;
	private String etag;
	private boolean changed = false;
	/**
	 * Set by markUpdated; in commitChanges it turns a status 4 or default-status group into a
	 * delete, while status 6 and 3 ignore it.
	 */
	private boolean updatePending = false;
	/**
	 * Besides the codes set in onGroupRow, 6 marks a group copied from an element; commitChanges
	 * resets 6 and 3 to 1 after writing.
	 */
	private int status;
	private String sourceId;
	/**
	 * Taken from the SYNC2 column or the container title, and returned by getTitle.
	 */
	private String syncKey = null;
	private String groupType;
	private Set members;
	private DisplayNameEntity extension;
	private boolean membersLoaded = false;
	private final GroupEditorFactory store;


	/**
	 * Constructs a new {@link Group} instance given a {@link Cursor} and a {@link GroupEditorFactory}.
	 * 
	 * @param cursor
	 *            the cursor to work on.
	 * @param store
	 *            store to add the group to.
	 */
	public Group(Cursor cursor, GroupEditorFactory store)
	{
		// Runs before store is assigned, which works because onGroupRow never reads store; an
		// unsupported group type makes this constructor throw.
		onGroupRow(cursor);
		this.store = store;
	}


	/**
	 * Initialize a group from an {@link Element}.
	 */
	Group(Element item, GroupEditorFactory store) throws IOException, DataException, DecodeException, PropertyException, MissingValueException
	{
		if (!(item instanceof Container))
		{
			throw new IOException("incompatible syncClass");
		}
		status = 6;
		this.store = store;
		addChild(item);
		Logger.verbose(Group.class.getName(), "create Group from SyncClass status: " + status);
	}


	private Set ensureMembers()
	{
		if (members == null)
		{
			members = new HashSet(8);
		}
		return members;
	}


	@Override
	public final String getName()
	{
		return etag;
	}


	@Override
	public final String getEtag()
	{
		return etag;
	}


	@Override
	public final void setProperty(String sourceId, String etag)
	{
		if (!TextUtils.equals(this.etag, etag))
		{
			this.etag = etag;
			this.sourceId = sourceId;
			changed = true;
		}
	}


	@Override
	public void preload(List list)
	{
	}


	@Override
	public void addChild(Element item) throws IOException, DataException, DecodeException, PropertyException, MissingValueException
	{
		if (!(item instanceof Container))
		{
			throw new IOException("incompatible syncclass");
		}
		if (!(((Container) item).isEditable()))
		{
			throw new IOException("incompatible syncclass");
		}
		// Existing children are marked for write before the copied children are added; the member
		// set is not cleared, so new members join the old ones.
		Element[] children = getEntities();
		for (int i = 0, len = children.length; i < len; ++i)
		{
			((GroupMembershipEntity) children[i]).markForWrite();
		}
		// Holds the parameters already seen, so only the first Named child per parameter becomes a
		// member; for a Labelled child, the last one wins.
		Set items = new HashSet();
		changed = true;
		sourceId = item.getParameter();
		etag = ((Container) item).getName();
		syncKey = ((Container) item).getTitle();
		groupType = ((Container) item).getSubtitle();
		Logger.verbose(Group.class.getName(), "copy group of type " + groupType);

		for (Element entity : ((Container) item).getChildren())
		{
			if (entity instanceof Named)
			{
				String id = entity.getParameter();
				if (!items.contains(id))
				{
					addEntity(entity);
					items.add(id);
				}
			}
			else if (entity instanceof Labelled)
			{
				extension = new DisplayNameEntity(entity);
			}
		}
	}


	@Override
	public boolean hasFlag(int flag)
	{
		// True only when flag has no bits outside 2, so 0 and 2 pass and 3 fails.
		return (flag & 2) == flag;
	}


	public void markUpdated()
	{
		// Only the first call sets changed; repeated calls leave it as commitChanges last left it.
		changed |= !updatePending;
		updatePending = true;

	}


	@Override
	public boolean supportsFlags(int flag)
	{
		// True only for 0, 1, 8 and 9, the values whose bits all lie within 9.
		return (flag & 9) == flag;
	}


	@Override
	public boolean matches(Element entity)
	{
		// Only an unchanged group (status 1) matches, and only a container with the same source id
		// whose name equals this etag.
		return status == 1 && isCompatible(entity) && TextUtils.equals(etag, ((Container) entity).getName());
	}


	@Override
	public final void onGroupRow(Cursor cursor)
	{
		rawId = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));

		String b64uid = cursor.getString(cursor.getColumnIndex(RawContacts.SOURCE_ID));
		// The decoded source must start with "http"; otherwise, or if decoding fails, sourceId
		// becomes null and the group counts as new (status 2).
		if (!TextUtils.isEmpty(b64uid))
		{
			try
			{
				sourceId = new String(Base64.decode(b64uid, 10));
				int l = sourceId.indexOf("http");
				if (l != 0)
				{
					Logger.warn(Group.class.getName(), "illegal source '" + sourceId + "' in group " + rawId + " - assuming new group");
					sourceId = null;
				}
			}
			catch (Exception e)
			{
				Logger.warn(Group.class.getName(), "illegal base-64 '" + b64uid + "' in group: " + rawId + " - assuming new group");
				sourceId = null;
			}
		}
		etag = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC1));
		boolean dirty = cursor.getInt(cursor.getColumnIndex(RawContacts.DIRTY)) != 0;
		boolean deleted = cursor.getInt(cursor.getColumnIndex(RawContacts.DELETED)) != 0;
		// 4: deleted, 2: new, 3: modified, 1: unchanged
		status = deleted ? 4 : (TextUtils.isEmpty(sourceId) ? 2 : (dirty ? 3 : 1));
		syncKey = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC2));
		extension = new DisplayNameEntity(cursor);
		groupType = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC3));
		if (TextUtils.isEmpty(groupType))
		{
			groupType = SyncAdapter.groupType;
		}
		// A SYNC3 value that is empty falls back to SyncAdapter.groupType; any type other than
		// "apple" throws here.
		if (!"apple".equals(groupType))
		{
			throw new IllegalArgumentException(extension + " has an unsupported grouptype: " + groupType);
		}
		Logger.verbose(Group.class.getName(), "group: " + ((sourceId == null) ? null : sourceId.substring(sourceId.lastIndexOf('/') + 1)) + " " + etag + " "
			+ status + " " + dirty + " " + deleted);
	}


	@Override
	public final boolean commitChanges() throws IOException
	{
		// Stays true unless the default branch finds nothing to write, so a status 4 group without
		// a pending update still reports true.
		boolean wasUpdated = true;

		// Chosen in this order: editorForId when a row exists, then editorForSource when a source
		// id is known, else newEditor.
		GroupEditor editor = rawId != -1 ? store.editorForId(rawId) : (!(TextUtils.isEmpty(sourceId)) ? store.editorForSource(sourceId) : store.newEditor());
		switch (status)
		{
			case 4:
				if (updatePending)
				{
					editor.delete();
					updatePending = false;
					changed = false;
				}
				break;

			case 6:
				editor.create(sourceId, etag, syncKey, groupType);
				for (Iterator it = ensureMembers().iterator(); it.hasNext();)
				{
					GroupMembershipEntity m = (GroupMembershipEntity) it.next();
					m.writeTo(editor);
				}
				if (extension != null)
				{
					extension.writeDisplayName(editor);
				}
				changed = false;
				status = 1;
				break;

			case 3:
				editor.update(sourceId, etag, groupType);
				for (Iterator it = ensureMembers().iterator(); it.hasNext();)
				{
					GroupMembershipEntity m = (GroupMembershipEntity) it.next();
					m.writeTo(editor);
				}
				if (extension != null)
				{
					extension.writeDisplayName(editor);
				}
				changed = false;
				status = 1;
				break;

			default:
				// This branch also handles status 1 and 2, and a pending update deletes the group
				// instead of writing it.
				if (updatePending)
				{
					editor.delete();
					updatePending = false;
					changed = false;
					break;
				}

				// otherwise write the group if it or any of its members changed
				boolean modified = changed;
				for (Iterator it = ensureMembers().iterator(); it.hasNext();)
				{
					GroupMembershipEntity m = (GroupMembershipEntity) it.next();
					// One dirty member is enough to rewrite the whole group, for example when a
					// single membership was marked for write by removeEntity.
					modified |= m.isDirty();
				}
				if (modified)
				{
					Logger.verbose(Group.class.getName(), "update Group " + sourceId + " etag: " + etag);
					editor.update(sourceId, etag, groupType);
					for (Iterator it = ensureMembers().iterator(); it.hasNext();)
					{
						GroupMembershipEntity m = (GroupMembershipEntity) it.next();
						m.writeTo(editor);
					}
					if (extension != null)
					{
						extension.writeDisplayName(editor);
					}
				}
				changed = false;
				wasUpdated = modified;
				break;
		}
		return wasUpdated;
	}


	@Override
	public boolean isCompatible(Element e)
	{
		return (e instanceof Container) && TextUtils.equals(sourceId, e.getParameter());
	}


	@Override
	public String getGroup()
	{
		return etag;
	}


	@Override
	public Element addEntity(Element e) throws IOException
	{
		Element result = null;
		if (e instanceof Named)
		{
			result = new GroupMembershipEntity(e, groupType);
			ensureMembers().add(result);
		}
		else if (e instanceof Labelled)
		{
			extension = new DisplayNameEntity(e);
		}
		return result;
	}


	@Override
	public final void onMembershipRow(Cursor cursor)
	{
		try
		{
			// A row that fails to load is logged and skipped, so loading continues with the
			// remaining rows.
			GroupMembershipEntity member = new GroupMembershipEntity(cursor, groupType);
			ensureMembers().add(member);
		}
		catch (Exception e)
		{
			Logger.error(Group.class.getName(), "couldn't load member from cursor");
			e.printStackTrace();
		}
	}


	@Override
	public final String getParameter()
	{
		return sourceId;
	}


	@Override
	public Element findEntity(Element source)
	{
		// Members are checked before the extension, so a member compatible with source wins over
		// the display-name entity; null means no match.
		Element[] entities = getEntities();
		for (int i = 0, len = entities.length; i < len; ++i)
		{
			Element item = entities[i];
			if (item.isCompatible(source))
			{
				return item;
			}
		}
		Element result = null;
		if (extension != null && extension.isCompatible(source))
		{
			result = extension;
		}
		return result;
	}


	@Override
	public int getCount()
	{
		return status;
	}


	@Override
	public void removeEntity(Element element)
	{
		// A known member is marked for write rather than removed from the set; the extension is
		// marked cleared instead.
		if (ensureMembers().contains(element))
		{
			((GroupMembershipEntity) element).markForWrite();
			changed = true;
		}
		else if (element == extension)
		{
			extension.markCleared();
			changed = true;

		}
	}


	/**
	 * This should NEVER be valid.
	 */
	@Override
	public boolean isValid()
	{
		return false;
	}


	@Override
	public Element[] getEntities()
	{
		if (!membersLoaded && rawId != -1)
		{
			// The flag takes the lookup's result, so a group with no membership rows is queried
			// again on the next call.
			membersLoaded = store.forEachMembership(rawId, this);
		}
		// The array is one slot longer when an extension exists: with 3 members it has length 4,
		// toArray fills slots 0–2 and index 3 receives the extension.
		Element[] result = (Element[]) ensureMembers().toArray(new Element[ensureMembers().size() + (extension == null ? 0 : 1)]);
		if (extension != null)
		{
			result[result.length - 1] = extension;
		}
		return result;
	}


	@Override
	public String getSyncId()
	{
		// Unsaved groups share the id ending in ":-1".
		return Group.class.getName() + ":" + rawId;
	}


	/**
	 * same as getEntities()
	 */
	@Override
	public Element[] getChildren()
	{
		return getEntities();
	}


	@Override
	public boolean isEditable()
	{
		return true;
	}


	@Override
	public String getTitle()
	{
		return syncKey;
	}


	@Override
	public String getSubtitle()
	{
		return groupType;
	}
}
