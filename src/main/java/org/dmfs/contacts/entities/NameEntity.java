/*
 * Holds a contact's structured name as five strings and moves them between a contacts-provider
 * data row and sync Elements. The Cursor constructor reads a row. addChild copies an incoming
 * element's values and marks the entity dirty. buildOperations then turns the current values into
 * an operation queued on the ContactEditor. matches and isCompatible decide whether an element
 * corresponds to this entity.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Person;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.util.DecodeException;

public class NameEntity extends ContactEntity implements Person
{
	/**
	 * Filled from column data2 and returned by getFullName; addChild and matches pair it with that
	 * same getter, so values pass unchanged from one NameEntity to another.
	 */
	private String givenName;
	private String familyName;
	private String middleName;
	private String suffix;
	private String prefix;


	public NameEntity(Cursor cursor) throws IOException
	{
		// Only rows whose mimetype column equals the name item type are accepted;
		// getColumnIndexOrThrow fails if that column is absent, while the later getColumnIndex
		// lookups are not checked.
		if (!"vnd.android.cursor.item/name".equals(cursor.getString(cursor
			.getColumnIndexOrThrow("mimetype"))))
		{
			throw new IOException("can not load contact");
		}
		rawId = cursor.getLong(cursor.getColumnIndex("_id"));
		givenName = cursor.getString(cursor.getColumnIndex("data2"));
		familyName = cursor.getString(cursor.getColumnIndex("data3"));
		middleName = cursor.getString(cursor.getColumnIndex("data5"));
		suffix = cursor.getString(cursor.getColumnIndex("data6"));
		prefix = cursor.getString(cursor.getColumnIndex("data4"));
	}


	public NameEntity(Element element) throws IOException, InstantiationException,
		SyncDataException, DataException, DecodeException, ComponentException, PropertyException,
		MissingValueException
	{
		super(element);
	}


	@Override
	public final void addChild(Element element)
	{
		// Each field takes the element getter that this class's own getter for that field returns,
		// e.g. givenName from getFullName, so copying one NameEntity into another preserves every
		// field.
		givenName = ((Person) element).getFullName();
		familyName = ((Person) element).getFirstName();
		middleName = ((Person) element).getLastName();
		suffix = ((Person) element).getPrefix();
		prefix = ((Person) element).getNickname();
		this.dirty = true;
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		// Both branches clear dirty and return true, so every call queues an operation, even when
		// nothing changed since loading.
		if (deleted)
		{
			ContentProviderOperation.Builder op = editor.getOrCreateOperation(rawId, "StructuredName");

			// A deleted name is written as five empty strings on the row's operation rather than
			// removing the row.
			op.withValue("data2", "");
			op.withValue("data3", "");
			op.withValue("data5", "");
			op.withValue("data4", "");
			op.withValue("data6", "");

			editor.addOperation(op);

			deleted = false;
			dirty = false;
		}
		else
		{
			ContentProviderOperation.Builder op = null;
			// rawId -1 takes the operation from the editor's source, -2 fails with IOException
			// before any value is written, and any other value targets that row id.
			if (rawId == -1)
			{
				op = editor.getOrCreateOperationBySource("StructuredName");
			}
			else if (rawId != -2)
			{
				op = editor.getOrCreateOperation(rawId, "StructuredName");
			}
			else
			{
				throw new IOException("can not update new entry");

			}
			op.withValue("mimetype", "vnd.android.cursor.item/name");

			op.withValue("data2", givenName);
			op.withValue("data3", familyName);
			op.withValue("data5", middleName);
			op.withValue("data4", prefix);
			op.withValue("data6", suffix);

			editor.addOperation(op);

			dirty = false;
		}
		return true;
	}


	@Override
	public final String getFullName()
	{
		return givenName;
	}


	@Override
	public final String getFirstName()
	{
		return familyName;
	}


	@Override
	public final String getLastName()
	{
		return middleName;
	}


	@Override
	public final String getPrefix()
	{
		return suffix;
	}


	@Override
	public final String getNickname()
	{
		return prefix;
	}


	@Override
	public final boolean matches(Element element)
	{
		// TextUtils.equals treats two nulls as equal, so a name with missing parts still matches
		// an element missing the same parts.
		return isCompatible(element)
			&& TextUtils.equals(givenName, ((Person) element).getFullName())
			&& TextUtils.equals(familyName, ((Person) element).getFirstName())
			&& TextUtils.equals(middleName, ((Person) element).getLastName())
			&& TextUtils.equals(suffix, ((Person) element).getPrefix())
			&& TextUtils.equals(prefix, ((Person) element).getNickname());
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		// The parameter compared here is the same constant getParameter returns, so any Person
		// element carrying it is compatible with any NameEntity whatever the field values.
		return (Person.class.isInstance(element))
			&& "org.dmfs.sync.entities.SyncStructuredName".equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		// Unlike isCompatible, only the interface is checked here, not the parameter.
		return (Person.class.isInstance(element));
	}


	@Override
	public final String getParameter()
	{
		return "org.dmfs.sync.entities.SyncStructuredName";
	}

}
