/*
 * Maps the company and department of a contact's organization row to a Pair element, with the
 * company as first and the department as second, and writes changes back. Unlike the plain data
 * entries, it gets builders through the editor's getOrCreateOperation methods, keyed by row id or
 * by mimetype. A deletion blanks both columns instead of removing the row. addChild copies both
 * values and marks the entry dirty for buildOperations.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.util.DecodeException;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Pair;

public class OrganizationEntry extends ContactEntity implements Pair
{
	private String name;
	private String department;


	public OrganizationEntry(Cursor c) throws IOException
	{
		if (!Organization.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		// The row's organization type is not read, so rows of any type load.
		rawId = c.getLong(c.getColumnIndex(Data._ID));
		name = c.getString(c.getColumnIndex(Organization.COMPANY));
		department = c.getString(c.getColumnIndex(Organization.DEPARTMENT));
	}


	public OrganizationEntry(Element instance) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException,
		PropertyException, MissingValueException
	{
		super(instance);
	}


	@Override
	public final void addChild(Element other)
	{
		name = ((Pair) other).getFirst();
		department = ((Pair) other).getSecond();
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		// Compatibility depends only on the fixed parameter; matches adds the comparison of both
		// values.
		return element instanceof Pair && "org.dmfs.sync.entities.contacts.SyncOrganization".equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return element instanceof Pair;
	}


	@Override
	public final String getParameter()
	{
		return "org.dmfs.sync.entities.contacts.SyncOrganization";
	}


	@Override
	public final String getFirst()
	{
		return name;
	}


	@Override
	public final String getSecond()
	{
		return department;
	}


	@Override
	public final boolean matches(Element target)
	{
		// Both values are compared null-safely: company "A" with a null department matches only a
		// target whose second value is also null.
		return isCompatible(target) && TextUtils.equals(name, ((Pair) target).getFirst()) && TextUtils.equals(department, ((Pair) target).getSecond());
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		if (dirty || deleted)
		{
			if (deleted)
			{
				// Deletion keeps the row and sets COMPANY and DEPARTMENT to empty strings through
				// an update builder.
				ContentProviderOperation.Builder op = editor.getOrCreateOperation(rawId, Organization.CONTENT_ITEM_TYPE);
				op.withValue(Organization.COMPANY, "");
				op.withValue(Organization.DEPARTMENT, "");
				editor.addOperation(op);
				deleted = false;

				dirty = false;
				return true;
			}

			// rawId -1 marks a new row, -2 a new entry that can not be updated
			ContentProviderOperation.Builder op;
			if (rawId == -1L)
			{
				// A new entry asks the editor for a builder by mimetype only, because there is no
				// row id yet.
				op = editor.getOrCreateOperationBySource(Organization.CONTENT_ITEM_TYPE);
			}
			else if (rawId == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				op = editor.getOrCreateOperation(rawId, Organization.CONTENT_ITEM_TYPE);
			}

			op.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			op.withValue(Organization.COMPANY, name);
			op.withValue(Organization.DEPARTMENT, department);
			// Every write sets the type to TYPE_WORK, whatever type the row had when it was
			// loaded.
			op.withValue(Organization.TYPE, Organization.TYPE_WORK);

			editor.addOperation(op);
			dirty = false;

			return true;
		}

		return false;
	}
}
