package org.dmfs.contacts.entities;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.g.property.Element;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.util.DecodeException;

/**
 * The parent of the rows of a contact: one data row (or a part of it) in the contacts provider, synced as an {@link Element}.
 */
public abstract class ContactEntity implements Element
{
	/**
	 * The id of the data row, -1 for a new row.
	 */
	protected long rawId = -1;

	/**
	 * <code>true</code> if the row has to be written.
	 */
	protected boolean dirty = false;

	/**
	 * <code>true</code> if the row has to be removed.
	 */
	protected boolean deleted = false;


	/**
	 * Constructor of the rows that are loaded from a cursor.
	 */
	protected ContactEntity()
	{
	}


	/**
	 * Creates a new row, a copy of the given element.
	 */
	protected ContactEntity(Element element) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException,
		ComponentException, PropertyException, MissingValueException
	{
		// Checked before addChild, so subclasses can cast the element there.
		if (!isSameType(element))
		{
			throw new IOException("incompatible syncClass");
		}
		addChild(element);
	}


	/**
	 * Returns whether the element is of the kind this row can copy.
	 */
	protected abstract boolean isSameType(Element element);


	/**
	 * Adds the operations that write this row to the editor.
	 * 
	 * @return <code>true</code> if an operation has been added.
	 */
	public abstract boolean buildOperations(ContactEditor editor) throws IOException;


	/**
	 * Marks the row for removal.
	 */
	public void reset()
	{
		deleted = true;
	}


	/**
	 * Returns whether the row has to be written or removed.
	 */
	public boolean needsUpdate()
	{
		return dirty || deleted;
	}


	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public boolean hasFlag(int flag)
	{
		return flag == 0;
	}


	@Override
	public String getGroup()
	{
		return null;
	}


	@Override
	public int getCount()
	{
		return rawId == -1 ? 6 : 5;
	}


	@Override
	public boolean isValid()
	{
		return !dirty && !deleted;
	}
}
