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
import org.dmfs.g.property.values.Urled;

/**
 * Wraps one X-PHONETIC-FIRST-NAME property. The value travels through the Urled url accessor.
 */
public class VCardPhoneticFirstNameEntity extends VCardEntity implements Urled
{
	private TextEntity entry = null;
	private String phoneticFirstName;

	/**
	 * Creates a new VCardPhoneticFirstNameEntity. It expects the component to be a x-phonetic-first-name property.
	 * 
	 * @param component
	 *            the component to create the PhoneticFirstNameEntity from.
	 * @throws IOException
	 *             If the init process fails.
	 * @throws MissingValueException 
	 */
	public VCardPhoneticFirstNameEntity(PropertyWrapper component) throws IOException, DecodeException, MissingValueException
	{
		String key = component.getName();
		if (!"X-PHONETIC-FIRST-NAME".equals(key))
		{
			throw new IOException("can not load contact");
		}
		// The parsed property is kept as entry so the next rewrite can remove it.
		phoneticFirstName = ((TextEntity) component).getText();
		entry = (TextEntity) component;
		Logger.verbose("org.dmfs.vcardadapter.entity.VCardPHONETICFIRSTNAMEEntity", "Create VCardEntity PHONETIC_FIRST_NAME from entry " + phoneticFirstName);
	}

	/**
	 * Creates a new VCardPhoneticFirstNameEntity.
	 * @throws MissingValueException 
	 */
	public VCardPhoneticFirstNameEntity(Element cpe) throws IOException, InstantiationException, SyncDataException, InvalidFilterException, DataException, DecodeException,
			ComponentException, PropertyException, MissingValueException
	{
		super(cpe);
	}

	@Override
	public final void addChild(Element cpe)
	{
		phoneticFirstName = ((Urled) cpe).getUrl();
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
		if (deleted || TextUtils.isEmpty(phoneticFirstName))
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
				// X-PHONETIC-FIRST-NAME.
				card.removeProperty(entry);
			}
			// add the new phonetic first name if it is not null
			if (phoneticFirstName != null)
			{
				entry = (TextEntity) VCard.newEntity("", "X-PHONETIC-FIRST-NAME", phoneticFirstName);
				card.addProperty(entry);
			}
		}

		changed = false;
		return true;
	}

	@Override
	public final String getUrl()
	{
		return phoneticFirstName;
	}

	/**
	 * Checks, if the object matches the given data set.
	 */
	@Override
	public final boolean matches(Element object)
	{
		// TextUtils.equals treats two nulls as equal.
		return isCompatible(object) && TextUtils.equals(phoneticFirstName, ((Urled) object).getUrl());
	}

	/**
	 * Checks, if the object is compatible to the data set.
	 */
	@Override
	public final boolean isCompatible(Element object)
	{
		return object instanceof Urled && "org.dmfs.sync.entities.contacts.SyncPhoneticFirstName".equals(object.getParameter());
	}

	/**
	 * Checks, if the object is compatible to the data set.
	 */
	@Override
	protected final boolean isCompatibleWith(Element object)
	{
		return object instanceof Urled;
	}

	@Override
	public final String getParameter()
	{
		// Constant key, so matches decides on the value alone.
		return "org.dmfs.sync.entities.contacts.SyncPhoneticFirstName";
	}

}
