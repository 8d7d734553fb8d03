/*
 * Maps a contact's note data row to a Coded element whose code is the note text, and writes
 * changes back through the ContactEditor. Values arrive from the Cursor constructor or from
 * addChild, which marks the entry dirty. buildOperations turns a dirty or deleted state into one
 * queued delete, insert or update.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Note;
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
import org.dmfs.g.property.values.Coded;

public class NoteEntry extends ContactEntity implements Coded
{
	private String note;


	public NoteEntry(Cursor c) throws IOException
	{
		if (!Note.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		rawId = c.getLong(c.getColumnIndex(Data._ID));
		note = c.getString(c.getColumnIndex(Note.NOTE));
	}


	public NoteEntry(Element instance) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException,
		PropertyException, MissingValueException
	{
		super(instance);
	}


	@Override
	public final void addChild(Element other)
	{
		note = ((Coded) other).getCode();
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		// The parameter is a fixed string, so every Coded element carrying it is compatible,
		// whatever its text.
		return element instanceof Coded && "org.dmfs.sync.entities.contacts.SyncNote".equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return element instanceof Coded;
	}


	@Override
	public final String getParameter()
	{
		return "org.dmfs.sync.entities.contacts.SyncNote";
	}


	@Override
	public final String getCode()
	{
		return note;
	}


	@Override
	public final boolean matches(Element target)
	{
		// Unlike compatibility, a match needs identical note text; two null notes count as equal
		// under TextUtils.equals.
		return isCompatible(target) && TextUtils.equals(note, ((Coded) target).getCode());
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		// With nothing pending this returns false and queues nothing; otherwise it queues exactly
		// one operation or throws an IOException for a new entry that can not be updated.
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

			// Insert and update write the same columns, so an update overwrites the stored note.
			op.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			op.withValue(Note.NOTE, note);

			editor.addOperation(op);
			dirty = false;

			return true;
		}

		return false;
	}
}
