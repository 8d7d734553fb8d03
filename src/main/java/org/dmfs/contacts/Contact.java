/*
 * Represents one raw contact of the contacts provider for syncing. It is built either from a raw
 * contact cursor row, which sets its id, source id, etag, title and sync state, or from a
 * container element, whose children become data rows. Data rows are ContactEntity objects created
 * by reflection from a shared static registry, filled once SyncAppState is initialized, that maps
 * template element classes and mime types to row classes. Rows of a provider contact are loaded
 * lazily: getEntities passes this contact to the repository as a CursorHandler, and loadRows turns
 * a data cursor row into rows by its mime type. commitChanges picks a ContactEditor from the
 * repository and, according to the sync state and the delete and change flags, has it insert,
 * update or delete the raw contact and lets each row add its own operations.
 */
package org.dmfs.contacts;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.util.Base64;

import org.dmfs.carddav.SyncAppState;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.entities.ContactEntity;
import org.dmfs.contacts.entities.ContactEvent;
import org.dmfs.contacts.entities.EventDate;
import org.dmfs.contacts.entities.Email;
import org.dmfs.contacts.entities.GroupMembership;
import org.dmfs.contacts.entities.ImEntry;
import org.dmfs.contacts.entities.Name;
import org.dmfs.contacts.entities.NameEntity;
import org.dmfs.contacts.entities.NicknameEntry;
import org.dmfs.contacts.entities.NoteEntry;
import org.dmfs.contacts.entities.OrganizationEntity;
import org.dmfs.contacts.entities.OrganizationEntry;
import org.dmfs.contacts.entities.OrganizationTitleEntity;
import org.dmfs.contacts.entities.PhoneEntry;
import org.dmfs.contacts.entities.PhoneticFirstNameEntry;
import org.dmfs.contacts.entities.PhoneticLastNameEntry;
import org.dmfs.contacts.entities.PhoneticMiddleNameEntry;
import org.dmfs.contacts.entities.PhotoEntity2;
import org.dmfs.contacts.entities.PostalAddress;
import org.dmfs.contacts.entities.RelationEntity;
import org.dmfs.contacts.entities.WebsiteEntity;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.AdrEntity;
import org.dmfs.g.property.values.Container;
import org.dmfs.g.property.values.Coded;
import org.dmfs.g.property.values.Created;
import org.dmfs.g.property.values.Described;
import org.dmfs.g.property.values.Encoded;
import org.dmfs.g.property.values.Indexed;
import org.dmfs.g.property.values.Labelled;
import org.dmfs.g.property.values.Mailed;
import org.dmfs.g.property.values.Modified;
import org.dmfs.g.property.values.Addressed;
import org.dmfs.g.property.values.Pair;
import org.dmfs.g.property.values.Person;
import org.dmfs.g.property.values.Phoned;
import org.dmfs.g.property.values.Positioned;
import org.dmfs.g.property.values.Referenced;
import org.dmfs.g.property.values.Stamped;
import org.dmfs.g.property.values.Titled;
import org.dmfs.g.property.values.Urled;
import org.dmfs.g.property.values.Ordered;
import org.dmfs.g.property.values.Versioned;
import org.dmfs.util.DecodeException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;

/**
 * A raw contact of the contacts provider, synced as a {@link Container}. The rows of the contact are loaded lazily.
 */
public final class Contact implements CursorHandler, Container, SyncEntityContainer
{

	/**
	 * The sync state of the contact.
	 */
	private int syncState;
	/**
	 * The raw contact id in the contacts provider, -1 if unknown.
	 */
	private long contactId = -1;
	/**
	 * The source URL of the contact.
	 */
	private String sourceId;
	/**
	 * The etag of the contact, stored in the sync1 column.
	 */
	private String etag;

	/**
	 * The repository used to load the rows and to get editors.
	 */
	private final GroupRepository repository;

	/**
	 * Set this to true as soon as a value is changed.
	 */
	private boolean changed = false;
	/**
	 * This is set to <code>true</code> when the delete flag is set.
	 */
	private boolean deleteRequested = false;
	/**
	 * <code>true</code> when the rows are loaded, <code>false</code> otherwise.
	 */
	private boolean rowsLoaded = false;

	/**
	 * The value of the sync2 column.
	 */
	private String title;

	/**
	 * The rows associated with this contact.
	 */
	private Set rows;

	/**
	 * Maps template classes to the row classes that are built from them.
	 */
	private final static Map rowClasses;

	/**
	 * Maps mime types to the sets of row classes that read them.
	 */
	private final static Map rowClassesByMimeType;
	/**
	 * Becomes true only after a registration run that found SyncAppState initialized; until then
	 * each constructor retries the registration.
	 */
	private static boolean mappingsBuilt = false;

	/**
	 * Runs once per class load; if SyncAppState is not yet initialized it registers nothing, and
	 * the maps stay empty until a constructor retries.
	 */
	static
	{
		rowClasses = new HashMap();
		rowClassesByMimeType = new HashMap();
		registerRowClasses();
	}

	/**
	 * Creates the contact from an element.
	 * 
	 * @param entry
	 *            The entry to create the contact from.
	 * @param repository
	 *            The repository.
	 */
	Contact(Element entry, GroupRepository repository) throws IOException, DataException, DecodeException, PropertyException, MissingValueException
	{

		// Only containers can become a contact, because addChild reads the children, name and
		// title of a Container.
		if (!(entry instanceof Container))
		{
			throw new IOException("incompatible syncClass");
		}

		if (!mappingsBuilt)
		{
			registerRowClasses();
		}

		// State 6 marks a contact built from an element that has no provider row yet;
		// commitChanges inserts it or, when it has no rows, just moves it to state 1.
		syncState = 6;
		this.repository = repository;

		// contactId is still -1 here, so the getEntities call inside addChild doesn't query the
		// repository and starts from an empty row set.
		addChild(entry);
	}

	public Contact(Cursor rawContact, GroupRepository repository)
	{
		if (!mappingsBuilt)
		{
			registerRowClasses();
		}
		// Reads id, source id, etag, title and state only; the data rows are read on the first
		// getEntities call.
		parseRawContact(rawContact);

		this.repository = repository;
	}

	@SuppressWarnings(
	{ "rawtypes", "unchecked" })
	private static void registerRowClass(Class rowType, Class templateClass, String mimetype)
	{
		// A template class keeps only its last registered row class, while one row class may be
		// listed under several mime types, as ImEntry is for im and sip_address.
		rowClasses.put(templateClass, rowType);
		// Several row classes can share a mime type; for the name type up to five are registered,
		// so loadRows can build five rows from one data row.
		Set rowClasses2 = (Set) rowClassesByMimeType.get(mimetype);
		if (rowClasses2 == null)
		{
			rowClasses2 = new HashSet();
			rowClassesByMimeType.put(mimetype, rowClasses2);
		}
		rowClasses2.add(rowType);

	}

	/**
	 * Getter for the rows.
	 * 
	 * @return The rows.
	 */
	@SuppressWarnings("rawtypes")
	private Set getRows()
	{
		if (rows == null)
		{
			// old rows first: their removals must precede the new rows that share an operation
			rows = new LinkedHashSet(8);
		}

		return rows;
	}

	@Override
	public String getName()
	{
		return etag;
	}

	private static void registerRowClasses()
	{
		// Without an initialized SyncAppState nothing is registered and mappingsBuilt stays false.
		// Registering again only re-puts the same entries, since map keys and set members are not
		// duplicated.
		if (SyncAppState.initialized)
		{
			registerRowClass(PostalAddress.class, AdrEntity.class, "vnd.android.cursor.item/postal-address_v2");

			if (SyncAdapter.syncPhotos)
			{
				registerRowClass(EventDate.class, Modified.class, "vnd.android.cursor.item/contact_event");
			}

			registerRowClass(Name.class, Labelled.class, "vnd.android.cursor.item/name");

			registerRowClass(Email.class, Versioned.class, "vnd.android.cursor.item/email_v2");

			registerRowClass(PhoneEntry.class, Positioned.class, "vnd.android.cursor.item/phone_v2");

			if (SyncAdapter.syncEnabled)
			{
				registerRowClass(PhotoEntity2.class, Encoded.class, "vnd.android.cursor.item/photo");
			}

			registerRowClass(NameEntity.class, Person.class, "vnd.android.cursor.item/name");
			if (SyncAppState.syncEnabled)
			{
				registerRowClass(ContactEvent.class, Created.class, "vnd.android.cursor.item/contact_event");
				registerRowClass(OrganizationEntity.class, Mailed.class, "vnd.android.cursor.item/organization");
				registerRowClass(NoteEntry.class, Coded.class, "vnd.android.cursor.item/note");
				registerRowClass(OrganizationEntry.class, Pair.class, "vnd.android.cursor.item/organization");
				registerRowClass(OrganizationTitleEntity.class, Stamped.class, "vnd.android.cursor.item/organization");
				registerRowClass(WebsiteEntity.class, Ordered.class, "vnd.android.cursor.item/website");
				registerRowClass(NicknameEntry.class, Titled.class, "vnd.android.cursor.item/nickname");
				registerRowClass(GroupMembership.class, Described.class, "vnd.android.cursor.item/group_membership");
				registerRowClass(ImEntry.class, Indexed.class, "vnd.android.cursor.item/im");
				registerRowClass(ImEntry.class, Indexed.class, "vnd.android.cursor.item/sip_address");
				registerRowClass(PhoneticFirstNameEntry.class, Urled.class, "vnd.android.cursor.item/name");
				registerRowClass(PhoneticLastNameEntry.class, Addressed.class, "vnd.android.cursor.item/name");
				registerRowClass(PhoneticMiddleNameEntry.class, Phoned.class, "vnd.android.cursor.item/name");

				registerRowClass(RelationEntity.class, Referenced.class, "vnd.android.cursor.item/relation");

			}
			mappingsBuilt = true;
		}

	}

	@SuppressWarnings(
	{ "rawtypes", "unchecked" })
	@Override
	public void loadRows(Cursor cursor)
	{
		// getColumnIndexOrThrow throws if the cursor has no mimetype column instead of returning
		// -1.
		String mimetype = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));

		// create rows based on the mimetype

		Set rowTypes = (Set) rowClassesByMimeType.get(mimetype);

		// A mime type without registered row classes yields no row, so such data rows are not part
		// of the contact.
		if (rowTypes != null)
		{
			for (Object rowType : rowTypes)
			{
				try
				{
					// Each row class needs a public constructor taking a Cursor; getConstructor
					// finds only public ones, and a class without one is printed and skipped.
					ContactEntity row = (ContactEntity) ((Class) rowType).getConstructor(Cursor.class).newInstance(cursor);
					getRows().add(row);
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					/*
					 * Thrown when the constructor of the row rejects the cursor; the row is skipped.
					 */
				}
				catch (Exception e)
				{
					Logger.verbose("org.dmfs.contacts.Contact", e.getMessage());
				}
			}
		}
	}

	@Override
	public void setProperty(String source, String sync1)
	{
		// Only a differing etag updates the source id and marks the contact changed; etag "a" with
		// sync1 "a" leaves everything as it is, while "b" replaces both values.
		if (!TextUtils.equals(etag, sync1))
		{
			etag = sync1;
			sourceId = source;
			changed = true;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void preload(List children)
	{
		/* ignored */
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addChild(Element child) throws IOException, DataException, DecodeException, PropertyException, MissingValueException
	{
		if (!(child instanceof Container))
		{
			throw new IOException("incompatible syncclass");
		}

		// reset properties
		for (Element entry : getEntities())
		{
			((ContactEntity) entry).reset();
		}

		// Children are added once per parameter: of two children with the same parameter only the
		// first becomes a row, and the id is recorded even if addEntity found no row class for it.
		Set<String> ids = new HashSet<String>();

		Container parent = (Container) child;

		Element entry;
		// read properties
		for (Element sub : parent.getChildren())
		{
			entry = sub;
			String id = entry.getParameter();

			if (!ids.contains(id))
			{
				addEntity(entry);
				ids.add(id);
			}
		}

		// The contact always counts as changed after a child is read, and it takes its source id,
		// etag and title from the child.
		changed = true;
		sourceId = child.getParameter();
		etag = parent.getName();
		title = parent.getTitle();
	}

	@Override
	public boolean hasFlag(int mask)
	{
		return (mask & 2) == mask;
	}

	public void markDeleted()
	{
		// Only the first call sets changed, so marking an already deleted contact again leaves the
		// flag as it is.
		changed |= !deleteRequested;
		deleteRequested = true;
	}

	@Override
	public void parseRawContact(Cursor rawContact)
	{
		// The raw contact cursor must include the _id, sourceid, sync1, dirty, deleted and sync2
		// columns.
		contactId = rawContact.getLong(rawContact.getColumnIndex("_id"));
		String sourceIdBase64 = rawContact.getString(rawContact.getColumnIndex("sourceid"));
		if (!TextUtils.isEmpty(sourceIdBase64))
		{
			// decode base64 source id
			try
			{
				// The stored source id is Base64; text that fails to decode, or that doesn't start
				// with http, is dropped so the contact is treated as new.
				sourceId = new String(Base64.decode(sourceIdBase64, 10));

			}
			catch (Exception e)
			{
				Logger.warn("org.dmfs.contacts.Contact", "illegal base-64 '" + sourceIdBase64 + "' in contact: " + contactId + " - assuming new contact");
				sourceId = null;
			}

			// check if sourceId starts with "http"
			if (sourceId != null && !sourceId.startsWith("http"))
			{
				Logger.warn("org.dmfs.contacts.Contact", "illegal source '" + sourceId + "' in contact " + contactId + " - assuming new contact");
				sourceId = null;
			}
		}

		etag = rawContact.getString(rawContact.getColumnIndex("sync1"));
		// determine state
		boolean dirty = rawContact.getInt(rawContact.getColumnIndex("dirty")) != 0;
		boolean deleted = rawContact.getInt(rawContact.getColumnIndex("deleted")) != 0;

		int stateNew;

		// Deleted wins over every other flag, then a missing source id, then dirty: deleted 0,
		// dirty 1 and a valid source id give state 3, while dirty 1 without a source id gives
		// state 2.
		if (deleted)
		{
			stateNew = 4;
		}
		else if (TextUtils.isEmpty(sourceId))
		{
			// contact with missing or empty source-id
			stateNew = 2;
		}
		else if (dirty)
		{
			stateNew = 3;
		}
		else
		{
			stateNew = 1;
		}

		syncState = stateNew;

		title = rawContact.getString(rawContact.getColumnIndex("sync2"));

		if (deleted || dirty || sourceId == null)
		{
			// Logs only the part after the last slash; for a source id without a slash lastIndexOf
			// gives -1, so the whole string is logged.
			Logger.verbose("org.dmfs.contacts.Contact", "raw contact: " + (sourceId == null ? null : sourceId.substring(sourceId.lastIndexOf('/') + 1)) + " "
					+ etag + " " + syncState + " " + dirty + " " + deleted);
		}
	}

	@Override
	public boolean supportsFlags(int flags)
	{
		return (flags & 9) == flags;
	}

	@Override
	public boolean matches(Element element)
	{
		// True only for an unchanged provider contact in state 1 whose source id equals the
		// element's parameter and whose etag equals the element's name.
		return ((syncState == 1) && isCompatible(element) && TextUtils.equals(etag, ((Container) element).getName())) ? true : false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean commitChanges() throws IOException
	{
		ContactEditor update;

		// get the editor we need to manage the given state
		if (contactId != -1)
		{
			update = repository.getById(contactId);
		}
		else if (!TextUtils.isEmpty(sourceId))
		{
			update = repository.getBySource(sourceId);
		}
		else
		{
			update = repository.getDefault();
		}

		// This local shadows the field and is the return value: cases 3 and 4 always return true,
		// case 6 returns false only when there were no rows, and the default case returns whether
		// anything was queued.
		boolean changed = true;

		switch (syncState)
		{
			case 3:
				// changed locally
				update.updateContact(sourceId, etag);

				for (ContactEntity row : (Set<ContactEntity>) getRows())
				{
					row.buildOperations(update);
				}
				this.changed = false;
				syncState = 1;
				break;
			case 4:
				// deleted locally
				if (deleteRequested)
				{
					// The provider contact is deleted only when markDeleted was called; otherwise
					// nothing is queued, yet the method still returns true.
					update.deleteContact();
					this.changed = false;
					deleteRequested = false;
				}
				break;
			case 6:
				// new contact from an element
				if (getRows().size() == 0)
				{
					// A new contact without any rows is never inserted; it just becomes state 1
					// and reports no change.
					this.changed = false;
					syncState = 1;
					changed = false;
					break;
				}

				// insertContact has to come before the rows' operations, because it records the
				// back reference that insertDataRow uses as raw contact id for new data rows.
				update.insertContact(sourceId, etag, title);

				for (ContactEntity row : (Set<ContactEntity>) getRows())
				{
					row.buildOperations(update);
				}
				this.changed = false;
				syncState = 1;
				break;
			default:
				// Handles states 1 and 2 and any other value; a requested delete takes priority
				// over updates.
				if (deleteRequested)
				{
					update.deleteContact();
					deleteRequested = false;
					this.changed = false;
					break;
				}

				// Starts from the contact's own flag and ORs in each row's needsUpdate, so one
				// changed row is enough to rewrite the raw contact and let every row build its
				// operations.
				changed = this.changed;

				for (ContactEntity row : (Set<ContactEntity>) getRows())
				{
					changed |= row.needsUpdate();
				}

				if (changed)
				{
					Logger.verbose("org.dmfs.contacts.Contact", "update Contact "
							+ (sourceId == null ? null : sourceId.substring(sourceId.lastIndexOf('/') + 1)) + " etag: " + etag);
					update.updateContact(sourceId, etag);
					for (ContactEntity row : (Set<ContactEntity>) getRows())
					{
						row.buildOperations(update);
					}
				}
				this.changed = false;
				break;
		}

		return changed;
	}

	@Override
	public boolean isCompatible(Element element)
	{
		// TextUtils.equals treats two nulls as equal, so a contact without source id is compatible
		// with a container that has no parameter.
		return (element instanceof Container) && TextUtils.equals(sourceId, element.getParameter());
	}

	@Override
	public String getEtag()
	{
		return etag;
	}

	@SuppressWarnings(
	{ "rawtypes", "unchecked" })
	@Override
	public Element addEntity(Element template)
	{
		// rowClasses is a HashMap, so when the template is an instance of more than one registered
		// template class, the chosen row class depends on the map's iteration order.
		for (Object clazz : rowClasses.keySet())
		{
			try
			{
				if (((Class) clazz).isInstance(template))
				{
					ContactEntity row = (ContactEntity) ((Class) rowClasses.get(clazz)).getConstructor(Element.class).newInstance(template);
					getRows().add(row);
					changed = true;
					// Returns on the first successful construction; if a matching constructor
					// throws, the loop goes on, and null comes back when no class yields a row.
					return row;
				}
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public String getParameter()
	{
		return sourceId;
	}


	@Override
	public String getGroup()
	{
		return null;
	}

	@Override
	public Element findEntity(Element element)
	{
		for (Element row : getEntities())
		{
			if (row.isCompatible(element))
			{
				return row;
			}
		}
		return null;
	}

	@Override
	public int getCount()
	{
		return syncState;
	}

	@Override
	public void removeEntity(Element element)
	{
		// The row stays in the set and is only reset, so later commits still iterate over it;
		// elements not in the set are ignored.
		if (getRows().contains(element))
		{
			((ContactEntity) element).reset();
			changed = true;
		}
	}

	@Override
	public boolean isValid()
	{
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Element[] getEntities()
	{
		// rowsLoaded takes the repository's result, so a false result makes the next call load
		// again; contacts without a provider id never load.
		if (!rowsLoaded && contactId != -1)
		{
			rowsLoaded = repository.forEachMember(contactId, this);
		}
		return (Element[]) getRows().toArray(new Element[getRows().size()]);
	}

	@Override
	public String getSyncId()
	{
		// Contacts built from an element have no provider id yet, so their sync id ends in -1, as
		// in org.dmfs.contacts.Contact:-1.
		return "org.dmfs.contacts.Contact:" + contactId;
	}

	@Override
	public Element[] getChildren()
	{
		return getEntities();
	}

	@Override
	public boolean isEditable()
	{
		return false;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getSubtitle()
	{
		return null;
	}
}
