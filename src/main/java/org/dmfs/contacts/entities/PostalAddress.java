/*
 * Wraps one postal address row of a contact and writes changes to it back as insert, update or
 * delete operations through a ContactEditor. Values come either from a data cursor on a postal
 * address row or from another AdrEntity passed to addChild, which marks the entity dirty. Pairing
 * works in two steps. isCompatible compares a parameter built from the seven address parts, while
 * matches also requires equal type and custom label. buildOperations turns the deleted and dirty
 * flags into exactly one queued change and then clears them.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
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
import org.dmfs.g.property.values.AdrEntity;
import org.dmfs.util.CodecUtils;

/**
 * Wraps one postal address data row. It mirrors the ADR of a vCard, the extended address is stored as the neighborhood.
 */
public class PostalAddress extends ContactEntity implements AdrEntity
{
	private String poBox;
	private String extendedAddress;
	private String street;
	private String locality;
	private String region;
	private String postalCode;
	private String country;
	/**
	 * The provider's address type code; TYPE_CUSTOM means the label field holds the user's own
	 * name for it.
	 */
	private int type;
	/**
	 * Set from the cursor only for custom types, and null otherwise.
	 */
	private String label;


	public PostalAddress(Cursor c) throws IOException
	{
		if (!StructuredPostal.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		rawId = c.getLong(c.getColumnIndex(Data._ID));
		poBox = c.getString(c.getColumnIndex(StructuredPostal.POBOX));
		// The extended address has no column of its own and is kept in the neighborhood column,
		// which buildOperations writes back the same way.
		extendedAddress = c.getString(c.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
		street = c.getString(c.getColumnIndex(StructuredPostal.STREET));
		locality = c.getString(c.getColumnIndex(StructuredPostal.CITY));
		region = c.getString(c.getColumnIndex(StructuredPostal.REGION));
		postalCode = c.getString(c.getColumnIndex(StructuredPostal.POSTCODE));
		country = c.getString(c.getColumnIndex(StructuredPostal.COUNTRY));
		type = c.getInt(c.getColumnIndex(StructuredPostal.TYPE));
		// For example, a home address yields a null label even if the LABEL column holds a stale
		// value.
		label = type == StructuredPostal.TYPE_CUSTOM ? c.getString(c.getColumnIndex(StructuredPostal.LABEL)) : null;
	}


	public PostalAddress(Element instance) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException,
		ComponentException, PropertyException, MissingValueException
	{
		super(instance);
	}


	@Override
	public final void addChild(Element other)
	{
		// other must be an AdrEntity or the cast throws; all nine values are replaced, including a
		// null label.
		AdrEntity adr = (AdrEntity) other;
		poBox = adr.getPoBox();
		extendedAddress = adr.getExtendedAddress();
		street = adr.getStreet();
		locality = adr.getLocality();
		region = adr.getRegion();
		postalCode = adr.getPostalCode();
		country = adr.getCountry();
		type = adr.getAddressType();
		label = adr.getCustomLabel();
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		// The parameter is built from all seven address parts, so two addresses are compatible
		// only when those joined parts agree.
		return element instanceof AdrEntity && getParameter().equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return element instanceof AdrEntity;
	}


	@Override
	public final String getParameter()
	{
		// all seven parts, type and label are compared in matches
		return CodecUtils.join(":", new String[] { "org.dmfs.sync.entities.contacts.SyncPostal", poBox, extendedAddress, street, locality, region,
			postalCode, country });
	}


	@Override
	public final boolean matches(Element target)
	{
		// For example, two copies of the same address, one typed home and one work, are compatible
		// but don't match; the label is compared null-safely.
		return isCompatible(target) && type == ((AdrEntity) target).getAddressType()
			&& TextUtils.equals(label, ((AdrEntity) target).getCustomLabel());
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		if (dirty || deleted)
		{
			// A deleted address removes its whole data row and skips the value writes, even when
			// it is also dirty.
			if (deleted)
			{
				editor.deleteDataRow(rawId);
				deleted = false;
				dirty = false;
				return true;
			}

			// A rawId of -1 means the row doesn't exist in the provider yet, so a new row is
			// inserted instead of updating one.
			ContentProviderOperation.Builder op = rawId == -1 ? editor.insertDataRow() : editor.updateDataRow(rawId);
			op.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			op.withValue(StructuredPostal.POBOX, poBox);
			op.withValue(StructuredPostal.NEIGHBORHOOD, extendedAddress);
			op.withValue(StructuredPostal.STREET, street);
			op.withValue(StructuredPostal.CITY, locality);
			op.withValue(StructuredPostal.REGION, region);
			op.withValue(StructuredPostal.POSTCODE, postalCode);
			op.withValue(StructuredPostal.COUNTRY, country);
			op.withValue(StructuredPostal.TYPE, type);
			// The label is written even when null, which clears a custom label that was left over
			// after the type changed.
			op.withValue(StructuredPostal.LABEL, label);
			editor.addOperation(op);
			// The deleted flag is already false on this path, so only dirty needs resetting.
			dirty = false;
			return true;
		}
		return false;
	}


	@Override
	public final String getPoBox()
	{
		return poBox;
	}


	@Override
	public final String getExtendedAddress()
	{
		return extendedAddress;
	}


	@Override
	public final String getStreet()
	{
		return street;
	}


	@Override
	public final String getLocality()
	{
		return locality;
	}


	@Override
	public final String getRegion()
	{
		return region;
	}


	@Override
	public final String getPostalCode()
	{
		return postalCode;
	}


	@Override
	public final String getCountry()
	{
		return country;
	}


	@Override
	public final int getAddressType()
	{
		return type;
	}


	@Override
	public final String getCustomLabel()
	{
		return label;
	}
}
