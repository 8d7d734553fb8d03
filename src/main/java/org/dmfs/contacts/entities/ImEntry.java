/*
 * Maps one contacts-provider data row holding an instant-messaging handle or a SIP address to an
 * Indexed element and back. A row is read by the Cursor constructor, or values are copied in from
 * another Indexed element by addChild, which marks the entry dirty. getParameter builds the
 * identity string that isCompatible and matches compare. buildOperations later turns a pending
 * dirty or deleted state into a delete, insert or update queued on the ContactEditor. SIP
 * addresses travel through the same fields with protocol set to -2, so buildOperations writes them
 * back under the SIP mimetype.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.util.DecodeException;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Indexed;

public class ImEntry extends ContactEntity implements Indexed
{
	/**
	 * In the Indexed view, handle is the key, type the offset, protocol the length and
	 * customProtocol the value; addChild and matches read another element through the same
	 * mapping.
	 */
	private String handle;
	private int type;
	private int protocol;
	private String customProtocol;


	/**
	 * Only rows whose MIMETYPE is the Im or SipAddress item type load. Any other row ends in an IOException.
	 */
	public ImEntry(Cursor c) throws IOException
	{
		if (Im.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			rawId = c.getLong(c.getColumnIndex(Data._ID));
			handle = c.getString(c.getColumnIndex(Im.DATA));
			type = c.getInt(c.getColumnIndex(Im.TYPE));
			protocol = c.getInt(c.getColumnIndex(Im.PROTOCOL));
			customProtocol = c.getString(c.getColumnIndex(Im.CUSTOM_PROTOCOL));
		}
		else
		{
			if (!SipAddress.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE))))
			{
				throw new IOException("can not load contact im");
			}
			rawId = c.getLong(c.getColumnIndex(Data._ID));
			// For SIP rows the Im column constants are read because they name the same generic
			// data columns that hold the SIP address and its type.
			handle = c.getString(c.getColumnIndex(Im.DATA));
			type = c.getInt(c.getColumnIndex(Im.TYPE));
			// protocol -2 marks a SIP address
			protocol = -2;
			customProtocol = null;
		}
	}


	public ImEntry(Element instance) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		super(instance);
	}


	@Override
	public final void addChild(Element other)
	{
		handle = ((Indexed) other).getKey();
		type = ((Indexed) other).getOffset();
		protocol = ((Indexed) other).getLength();
		customProtocol = ((Indexed) other).getValue();
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		return element instanceof Indexed && getParameter().equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return element instanceof Indexed;
	}


	@Override
	public final String getParameter()
	{
		// Example: protocol 1 with handle "x@y" gives "...SyncIM1:x@y", while Im.PROTOCOL_CUSTOM
		// with customProtocol "abc" gives "...SyncIMabc:x@y". Two entries with the same handle but
		// different protocols are therefore not compatible.
		return "org.dmfs.sync.entities.contacts.SyncIM" + (protocol == Im.PROTOCOL_CUSTOM ? customProtocol : protocol) + ":" + handle;
	}


	@Override
	public final String getKey()
	{
		return handle;
	}


	@Override
	public final int getOffset()
	{
		return type;
	}


	@Override
	public final int getLength()
	{
		return protocol;
	}


	@Override
	public final String getValue()
	{
		return customProtocol;
	}


	@Override
	public final boolean matches(Element target)
	{
		// Compatibility already fixes the handle and protocol, so a match also needs an equal type
		// and custom protocol; TextUtils.equals treats two nulls as equal.
		return isCompatible(target) && type == ((Indexed) target).getOffset() && TextUtils.equals(customProtocol, ((Indexed) target).getValue());
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		// With IM sync switched off, nothing is queued and dirty and deleted stay set, so the
		// changes remain pending for a later call.
		if (!SyncAdapter.syncIm)
		{
			return false;
		}

		if (dirty || deleted)
		{
			if (deleted)
			{
				editor.deleteDataRow(rawId);
				deleted = false;

				dirty = false;
				return true;
			}

			// rawId -1 marks a new row, -2 a new entry that can not be updated
			ContentProviderOperation.Builder op;
			if (rawId == -1L)
			{
				op = editor.insertDataRow();
			}
			else if (rawId == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				op = editor.updateDataRow(rawId);
			}

			// A SIP entry reuses customProtocol as its label and writes no protocol column.
			if (protocol == -2)
			{
				op.withValue(Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE);
				op.withValue(SipAddress.SIP_ADDRESS, handle);
				op.withValue(SipAddress.TYPE, type);
				op.withValue(SipAddress.LABEL, customProtocol);
			}
			else
			{
				op.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				op.withValue(Im.DATA, handle);
				op.withValue(Im.TYPE, type);
				op.withValue(Im.CUSTOM_PROTOCOL, customProtocol);
				op.withValue(Im.PROTOCOL, protocol);
			}

			editor.addOperation(op);
			dirty = false;

			return true;
		}

		return false;
	}
}
