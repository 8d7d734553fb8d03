/*
 * Wraps one e-mail data row of a contact and exchanges its address, type and label through the
 * Versioned interface as version text, version and revision. The address is part of the parameter,
 * so elements pair up by address, and matches then also requires an equal type and label.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.g.property.Element;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.util.DecodeException;
import org.dmfs.g.property.values.Versioned;

/**
 * Wraps one e-mail data row: address, type and, for custom types only, a label. It mirrors the EMAIL of a vCard.
 */
public class Email extends ContactEntity implements Versioned
{
	private String address;
	private int type;
	private String label;


	public Email(Cursor c) throws IOException
	{
		// Only e-mail rows are accepted, checked before any e-mail column is read.
		if (!CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		rawId = c.getLong(c.getColumnIndex(Data._ID));
		address = c.getString(c.getColumnIndex(CommonDataKinds.Email.ADDRESS));
		type = c.getInt(c.getColumnIndex(CommonDataKinds.Email.TYPE));
		// Non-custom types keep a null label, so they match a target whose revision is null too.
		label = type == CommonDataKinds.Email.TYPE_CUSTOM ? c.getString(c.getColumnIndex(CommonDataKinds.Email.LABEL)) : null;
	}


	public Email(Element instance) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException,
		PropertyException, MissingValueException
	{
		super(instance);
	}


	@Override
	public final void addChild(Element other)
	{
		address = ((Versioned) other).getVersionText();
		type = ((Versioned) other).getVersion();
		label = ((Versioned) other).getRevision();
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		return element instanceof Versioned && getParameter().equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return element instanceof Versioned;
	}


	@Override
	public final String getParameter()
	{
		// The address is part of the parameter, type and label are compared in matches.
		return "org.dmfs.sync.entities.contacts.SyncEmail:" + address;
	}


	@Override
	public final String getVersionText()
	{
		return address;
	}


	@Override
	public final int getVersion()
	{
		return type;
	}


	@Override
	public final String getRevision()
	{
		return label;
	}


	@Override
	public final boolean matches(Element target)
	{
		// TextUtils.equals treats two null labels as equal, so two addresses of the same standard
		// type with no label match.
		return isCompatible(target) && type == ((Versioned) target).getVersion() && TextUtils.equals(label, ((Versioned) target).getRevision());
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		// A deleted row is removed even if it is also dirty; both flags are cleared, so a second
		// call adds nothing and returns false.
		if (dirty || deleted)
		{
			if (deleted)
			{
				editor.deleteDataRow(rawId);
				deleted = false;
				dirty = false;
				return true;
			}

			// rawId -1 marks a row not yet in the provider, which gets an insert; the others are
			// updated by id.
			ContentProviderOperation.Builder op = rawId == -1 ? editor.insertDataRow() : editor.updateDataRow(rawId);
			op.withValue(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			op.withValue(CommonDataKinds.Email.ADDRESS, address);
			op.withValue(CommonDataKinds.Email.TYPE, type);
			// The label is written even when null, which clears a label left from an earlier
			// custom type.
			op.withValue(CommonDataKinds.Email.LABEL, label);
			editor.addOperation(op);
			dirty = false;
			return true;
		}
		return false;
	}
}
