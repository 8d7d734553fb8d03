/*
 * Maps a default-type nickname data row to a Titled element whose subject is the nickname, and
 * writes changes back. Rows come in through the Cursor constructor or through addChild, which
 * copies the subject and marks the entry dirty. buildOperations then queues a delete, insert or
 * update on the ContactEditor and clears the pending flags.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.Data;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.util.DecodeException;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Titled;

public class NicknameEntry extends ContactEntity implements Titled
{
	private String nickname;


	public NicknameEntry(Cursor c) throws IOException
	{
		if (!Nickname.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		// Nicknames of any other type are refused, which keeps loading in step with the
		// TYPE_DEFAULT that buildOperations always writes back.
		if (c.getInt(c.getColumnIndex(Nickname.TYPE)) != Nickname.TYPE_DEFAULT)
		{
			throw new IOException("Type is not Nickname");
		}

		rawId = c.getLong(c.getColumnIndex(Data._ID));
		nickname = c.getString(c.getColumnIndex(Nickname.NAME));
	}


	public NicknameEntry(Element instance) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		super(instance);
	}


	@Override
	public final void addChild(Element other)
	{
		nickname = ((Titled) other).getSubject();
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		return element instanceof Titled && getParameter().equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return element instanceof Titled;
	}


	@Override
	public final String getParameter()
	{
		// The nickname is part of the identity: "Bob" gives "...SyncNickname:Bob", so an element
		// with a different nickname is not compatible.
		return "org.dmfs.sync.entities.contacts.SyncNickname:" + nickname;
	}


	@Override
	public final String getSubject()
	{
		return nickname;
	}


	@Override
	public final boolean matches(Element target)
	{
		// No extra check is needed here, because compatibility already requires the same nickname
		// text.
		return isCompatible(target);
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		// Returns true only when an operation was queued; a deleted entry is removed outright and
		// its dirty state is dropped.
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

			op.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
			op.withValue(Nickname.NAME, nickname);
			op.withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT);

			editor.addOperation(op);
			dirty = false;

			return true;
		}

		return false;
	}
}
