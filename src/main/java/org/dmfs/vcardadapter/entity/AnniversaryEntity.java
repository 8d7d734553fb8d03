/*
 * Keeps one contact anniversary in step with a card's X-ANNIVERSARY property. An entity comes
 * either from a Created sync element, through the base constructor calling addChild, or from a
 * property read off a card. writeToCard later applies any pending edit or deletion to the card,
 * and getCreated hands the date back to the sync side.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Created;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.util.DecodeException;

public class AnniversaryEntity extends VCardEntity implements Created {

	private Date anniversary;
	/**
	 * The property last read or written; it is removed before a replacement is added, so a rewrite
	 * does not leave the old one behind.
	 */
	private DateEntity dateEntity = null;

	public AnniversaryEntity(Element element) throws IOException,
			InstantiationException, SyncDataException, DataException,
			DecodeException, ComponentException, PropertyException,
			MissingValueException {
		super(element);
	}

	public AnniversaryEntity(PropertyWrapper container) throws IOException,
			DecodeException, MissingValueException {
		if (!"X-ANNIVERSARY".equals(container.getName()))
			throw new IOException("can not load contact");
		DateEntity property = (DateEntity) container;
		try {
			anniversary = property.getDate();
		} catch (ParseException e) {
			// An unparsable date falls back to new Date(0) instead of failing the load.
			anniversary = new Date(0);
		}
		dateEntity = (DateEntity) container;
		Logger.verbose("org.dmfs.vcardadapter.entity.VCardANNIVERSARYEntity",
				"Create VCardentity ANNIVERSARY from entry "
						+ anniversary.toString());
	}

	@Override
	protected final boolean isCompatibleWith(Element asContainer) {
		return Created.class.isInstance(asContainer);
	}

	@Override
	public final String getParameter() {
		return "org.dmfs.sync.entities.contacts.SyncAnniversary";
	}

	@Override
	public final boolean isCompatible(Element asElement) {
		return Created.class.isInstance(asElement)
				&& "org.dmfs.sync.entities.contacts.SyncAnniversary"
						.equals(asElement.getParameter());
	}

	@Override
	public final void addChild(Element entity) {
		// A null date is ignored, leaving both the value and the changed flag untouched.
		Date date = ((Created) entity).getCreated();
		if (date != null) {
			anniversary = date;
			changed = true;
		}
	}

	@Override
	public final boolean matches(Element asElement) {
		// Always false while no date is held, even if the other element's date is also null.
		return isCompatible(asElement) && anniversary != null
				&& anniversary.equals(((Created) asElement).getCreated());
	}

	@Override
	public final boolean writeToCard(VCard vcard) throws PropertyException {
		if (changed || deleted) {
			if (deleted) {
				// Deletion takes precedence over a pending change and clears both flags, so the
				// next call returns false.
				vcard.removeProperty(dateEntity);
				dateEntity = null;
				deleted = changed = false;

				return true;
			} else {
				if (changed) {
					if (dateEntity != null)
						vcard.removeProperty(dateEntity);
					dateEntity = (DateEntity) VCard.newEntity("",
							"X-ANNIVERSARY", anniversary);
					vcard.addProperty(dateEntity);
				}
				changed = false;
				return true;
			}
		}
		return false;
	}

	@Override
	public final Date getCreated() {
		return anniversary;
	}
}
