package org.dmfs.contacts;

import android.database.Cursor;
import android.text.TextUtils;

import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Container;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A {@link SyncEntityContainer} for all {@link Contact}s and {@link Group}s of an account.
 * 
 */
public final class ContactsSource implements SyncEntityContainer, CursorHandler, CursorVisitor
{
	private final ContactsManager contactsManager;
	private final GroupManager groupsSource;
	/**
	 * Keyed by the entity's source id, or by its toString() when that is empty. A later entity
	 * with the same key replaces the earlier one.
	 */
	private final Map entries = new HashMap();


	/**
	 * To instantiate a {@link ContactsSource} a {@link ContactsManager} and a {@link GroupManager} are required.
	 */
	public ContactsSource(ContactsManager contactsManager, GroupManager groupsSource)
	{
		this.contactsManager = contactsManager;
		this.groupsSource = groupsSource;
	}


	@Override
	public final String getEtag()
	{
		return null;
	}


	@Override
	public final void onGroupRow(Cursor cursor)
	{
		try
		{
			// Group's constructor throws for unsupported group types. Such a row is skipped after
			// its stack trace is printed.
			Group group = new Group(cursor, groupsSource);
			String sourceId = group.getParameter();
			if (TextUtils.isEmpty(sourceId))
			{
				sourceId = group.toString();
			}
			entries.put(sourceId, group);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public final void loadRows(Cursor cursor)
	{
		return;
	}


	@Override
	public final void setProperty(String sourceId, String etag)
	{
	}


	@Override
	public final boolean supportsFlags(int mask)
	{
		// Accepts only masks whose set bits all lie within 0x43. For example, 0x41 and 0 pass,
		// 0x04 fails.
		if ((mask & 0x43) != mask)
		{
			return false;
		}
		return true;
	}


	@Override
	public final void onMembershipRow(Cursor cursor)
	{
		return;

	}


	@Override
	public final void parseRawContact(Cursor cursor)
	{
		Contact vcard = new Contact(cursor, contactsManager);
		String sourceId = vcard.getParameter();
		if (TextUtils.isEmpty(sourceId))
		{
			sourceId = vcard.toString();
		}
		entries.put(sourceId, vcard);
	}


	@Override
	public final boolean commitChanges() throws IOException
	{
		boolean success = true;
		// Every entity queues its changes first. The flushes below then send the queued batches to
		// the provider.
		for (Iterator it = entries.values().iterator(); it.hasNext();)
		{
			Object item = it.next();
			if (item instanceof Contact)
			{
				Contact contact = (Contact) item;
				success |= contact.commitChanges();
			}
			else if (item instanceof Group)
			{
				Group group = (Group) item;
				success |= group.commitChanges();
			}
		}
		if (success)
		{
			contactsManager.flush();
			groupsSource.flush();
		}
		return success;
	}


	@Override
	public final void preload(List list)
	{
		return;
	}


	/**
	 * Creates a local {@link Contact} or {@link Group} from the given {@link Container} and adds it to the managed entities.
	 * 
	 * @param item
	 *            a {@link Container}
	 * @return the newly created local entity.
	 */
	@Override
	public final Element addEntity(Element item)
	{
		try
		{
			// Non-editable containers become Contacts and editable ones become Groups.
			if (!(item instanceof Container))
			{
				throw new Exception("Incompatible Source Entity: " + item.getClass().getName());
			}
			if (!(((Container) item).isEditable()))
			{
				Contact contact = new Contact(item, contactsManager);
				String e = item.getParameter();
				if (TextUtils.isEmpty(e))
				{
					e = item.toString();
				}
				Object replaced = entries.put(e, contact);
				if (replaced != null)
				{
					// Only a backup that restores an entity deleted locally replaces one here; its
					// deletion is queued before the copy.
					((SyncEntityContainer) replaced).commitChanges();
				}
				return contact;
			}
			Group group = new Group(item, groupsSource);
			String e = item.getParameter();
			if (TextUtils.isEmpty(e))
			{
				e = item.toString();
			}
			Object replaced = entries.put(e, group);
			if (replaced != null)
			{
				// Only a backup that restores an entity deleted locally replaces one here; its
				// deletion is queued before the copy.
				((SyncEntityContainer) replaced).commitChanges();
			}
			return group;

		}
		catch (Throwable t)
		{
			// Declared to return RuntimeException so the call can be written as a throw. The
			// original throwable, checked or not, propagates unwrapped.
			throw sneakyThrow(t);
		}
	}


	@Override
	public final Element findEntity(Element source)
	{
		// Looks up by source id only, so an entity stored under its toString() fallback is not
		// found here.
		return (Element) entries.get(source.getParameter());
	}


	@Override
	public final void removeEntity(Element element)
	{
		if (entries.containsValue(element))
		{
			if (element instanceof Contact)
			{
				Contact contact = (Contact) element;
				contact.markDeleted();
			}
			else if (element instanceof Group)
			{
				Group group = (Group) element;
				group.markUpdated();
			}
		}
	}


	@Override
	public final Element[] getEntities()
	{
		// Loads from the provider only while the map is empty. Once any entity has been added, no
		// loading happens here.
		if (entries.size() == 0)
		{
			contactsManager.loadRawContacts(this);
			groupsSource.forEachCategoryGroup(this);
		}
		Element[] content = new Element[entries.size()];
		return (Element[]) entries.values().toArray(content);
	}


	@Override
	public final String getSyncId()
	{
		return "org.dmfs.contacts.ContactsSource";
	}


	/**
	 * Rethrows any throwable, including checked exceptions, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
