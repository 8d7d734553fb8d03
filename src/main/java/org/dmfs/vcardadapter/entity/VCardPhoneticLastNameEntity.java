package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.util.DecodeException;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.DataException;
import org.dmfs.sync.InvalidFilterException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Addressed;

/**
 * Wraps one X-PHONETIC-LAST-NAME property. The value travels through the Addressed address
 * accessor.
 */
public class VCardPhoneticLastNameEntity extends VCardEntity implements Addressed
{

	private TextEntity entry = null;
	private String phoneticLastName;

	/**
	 * Creates a new VCardPhoneticLastNameEntity. It expects the component to be a x-phonetic-last-name property.
	 * 
	 * @param component
	 *            the component to create the PhoneticLastNameEntity from.
	 * @throws IOException
	 *             If the init process fails.
	 * @throws MissingValueException 
	 */
	public VCardPhoneticLastNameEntity(PropertyWrapper component) throws IOException, DecodeException, MissingValueException
	{
		String key = component.getName();
		if (!"X-PHONETIC-LAST-NAME".equals(key))
		{
			throw new IOException("can not load contact");
		}
		// The parsed property is kept as entry so the next rewrite can remove it.
		phoneticLastName = ((TextEntity) component).getText();
		entry = (TextEntity) component;
		Logger.verbose("org.dmfs.vcardadapter.entity.VCardPHONETICLASTNAMEEntity", "Create VCardEntity PHONETIC_LAST_NAME from entry " + phoneticLastName);
	}

	/**
	 * Creates a new VCardPhoneticLastNameEntity.
	 * @throws MissingValueException 
	 */
	public VCardPhoneticLastNameEntity(Element cpe) throws IOException, InstantiationException, SyncDataException, InvalidFilterException, DataException, DecodeException,
			ComponentException, PropertyException, MissingValueException
	{
		super(cpe);
	}

	@Override
	public final void addChild(Element cpe)
	{
		phoneticLastName = ((Addressed) cpe).getAddress();
		changed = true;
	}

	@Override
	public final boolean writeToCard(VCard card) throws PropertyException
	{
		// Returning here leaves changed and deleted set, so the edit stays pending until phonetic
		// name sync is enabled.
		if (!SyncAdapter.syncPhoneticNames)
		{
			// we must not sync phonetic names
			return false;
		}

		if (!changed && !deleted)
		{
			// data has not been changed, return
			return false;
		}

		// A null or empty value is handled like a deletion, even when only changed is set. The
		// property is removed and nothing is added.
		if (deleted || TextUtils.isEmpty(phoneticLastName))
		{
			// data has been deleted or is empty
			// deleted from the vCard
			card.removeProperty(entry);
			// reset the deleted and changed flags
			deleted = false;
			changed = false;
			// reset entry
			entry = null;
		}
		else if (changed)
		{
			// data has been changed
			// delete the old entry
			if (entry != null)
			{
				// The old property is removed first so the rewrite leaves one
				// X-PHONETIC-LAST-NAME.
				card.removeProperty(entry);
			}
			// add the new phonetic last name if it is not null
			if (phoneticLastName != null)
			{
				entry = (TextEntity) VCard.newEntity("", "X-PHONETIC-LAST-NAME", phoneticLastName);
				card.addProperty(entry);
			}
		}

		changed = false;
		return true;
	}

	@Override
	public final String getAddress()
	{
		return phoneticLastName;
	}

	/**
	 * Checks, if the object matches the given data set.
	 */
	@Override
	public final boolean matches(Element object)
	{
		// TextUtils.equals treats two nulls as equal.
		return isCompatible(object) && TextUtils.equals(phoneticLastName, ((Addressed) object).getAddress());
	}

	/**
	 * Checks, if the object is compatible to the data set.
	 */
	@Override
	public final boolean isCompatible(Element object)
	{
		return object instanceof Addressed && "org.dmfs.sync.entities.contacts.SyncPhoneticLastName".equals(object.getParameter());
	}

	/**
	 * Checks, if the object is compatible to the data set.
	 */
	@Override
	protected final boolean isCompatibleWith(Element object)
	{
		return object instanceof Addressed;
	}

	@Override
	public final String getParameter()
	{
		// Constant key, so matches decides on the value alone.
		return "org.dmfs.sync.entities.contacts.SyncPhoneticLastName";
	}

}
