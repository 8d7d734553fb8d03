/*
 * Carries a single organization value, read from column data6, between a contacts-provider row and
 * sync elements that expose it through the Mailed getter. Rows come in through the Cursor
 * constructor and element values through addChild. buildOperations writes pending changes to a
 * ContactEditor. Because getParameter embeds the value, both compatibility and matching depend on
 * it.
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
import org.dmfs.g.property.values.Mailed;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.util.DecodeException;

public class OrganizationEntity extends ContactEntity implements Mailed
{
	private String role;


	public OrganizationEntity(Cursor cursor) throws IOException
	{
		if (!"vnd.android.cursor.item/organization".equals(cursor.getString(cursor
			.getColumnIndexOrThrow("mimetype"))))
		{
			throw new IOException("can not load contact");
		}
		rawId = cursor.getLong(cursor.getColumnIndex("_id"));
		role = cursor.getString(cursor.getColumnIndex("data6"));
		// An empty or null data6 aborts loading with IOException, so a row-built entity always has
		// a non-empty role.
		if (TextUtils.isEmpty(role))
		{
			throw new IOException("no role");
		}
	}


	public OrganizationEntity(Element element) throws IOException, InstantiationException,
		SyncDataException, DataException, DecodeException, ComponentException, PropertyException,
		MissingValueException
	{
		super(element);
	}


	@Override
	public final void addChild(Element element)
	{
		role = ((Mailed) element).getMailbox();
		this.dirty = true;
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		// An unchanged entity queues nothing; the false return tells the caller that no operation
		// was added.
		if (!dirty && !deleted)
		{
			return false;
		}
		else if (deleted)
		{
			ContentProviderOperation.Builder op = editor.getOrCreateOperation(rawId,
				"vnd.android.cursor.item/organization");

			// Deletion blanks data6 on the row's operation instead of removing the row.
			op.withValue("data6", "");

			editor.addOperation(op);

			deleted = false;
			dirty = false;
			return true;
		}
		else
		{
			ContentProviderOperation.Builder op = null;
			if (rawId == -1)
			{
				op = editor.getOrCreateOperationBySource("vnd.android.cursor.item/organization");
			}
			else if (rawId != -2)
			{
				op = editor.getOrCreateOperation(rawId, "vnd.android.cursor.item/organization");
			}
			else
			{
				throw new IOException("can not update new entry");

			}
			op.withValue("mimetype", "vnd.android.cursor.item/organization");

			op.withValue("data6", role);

			editor.addOperation(op);

			dirty = false;
			return true;
		}
	}


	@Override
	public final String getMailbox()
	{
		return role;
	}


	@Override
	public final boolean matches(Element element)
	{
		// Because getParameter contains role, compatibility already requires equal roles, so no
		// further field comparison is needed; e.g. roles Sales and sales never match.
		return isCompatible(element);
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		return (element instanceof Mailed)
			&& getParameter().equals((element).getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return (element instanceof Mailed);
	}


	@Override
	public final String getParameter()
	{
		// The role follows a colon, e.g. role Manager gives ...SyncOrganization:Manager; a null
		// role appends the text null.
		return "org.dmfs.sync.entities.contacts.SyncOrganization:" + role;
	}

}
