/*
 * Maps a contact's birthday between a Modified sync element and a card's BDAY property. Built from
 * an element, the base constructor calls addChild to take the date and flag a change; built from a
 * card property, the parsed date and the property itself are kept. writeToCard then removes,
 * replaces or leaves the BDAY property according to the deleted and changed flags.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Modified;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.util.DecodeException;

public class BirthdayEntity extends VCardEntity implements Modified {

	private Date birthday;
	private DateEntity dateEntity = null;

	public BirthdayEntity(Element element) throws IOException,
			InstantiationException, SyncDataException, DataException,
			DecodeException, ComponentException, PropertyException,
			MissingValueException {
		super(element);
	}

	public BirthdayEntity(PropertyWrapper container) throws IOException,
			DecodeException, MissingValueException {
		if (!"BDAY".equals(container.getName()))
			throw new IOException("can not load contact");
		DateEntity property = (DateEntity) container;
		try {
			birthday = property.getDate();
		} catch (ParseException e) {
			// Unlike the anniversary, an unparsable BDAY aborts construction with an unchecked
			// exception, so no entity exists for it.
			throw new IllegalArgumentException("invalid birthday");
		}
		dateEntity = (DateEntity) container;
	}

	@Override
	protected final boolean isCompatibleWith(Element asContainer) {
		return Modified.class.isInstance(asContainer);
	}

	@Override
	public final String getParameter() {
		return "org.dmfs.sync.entities.contacts.SyncBirthday";
	}

	@Override
	public final boolean isCompatible(Element asElement) {
		// Every birthday entity has the same fixed parameter, so any Modified element carrying it
		// is compatible.
		return Modified.class.isInstance(asElement)
				&& "org.dmfs.sync.entities.contacts.SyncBirthday"
						.equals(asElement.getParameter());
	}

	@Override
	public final void addChild(Element entity) {
		// A null date is skipped and sets no change.
		Date date = ((Modified) entity).getModified();
		if (date != null) {
			birthday = date;
			changed = true;
		}
	}

	@Override
	public final boolean matches(Element asElement) {
		return isCompatible(asElement) && birthday != null
				&& birthday.equals(((Modified) asElement).getModified());
	}

	@Override
	public final boolean writeToCard(VCard vcard) throws PropertyException {
		if (changed || deleted) {
			if (deleted) {
				vcard.removeProperty(dateEntity);
				dateEntity = null;
				deleted = changed = false;
				return true;
			} else {
				if (changed) {
					// The old BDAY is removed before the new one is added, and dateEntity then
					// points at the new property for the next edit or delete.
					if (dateEntity != null)
						vcard.removeProperty(dateEntity);
					dateEntity = (DateEntity) VCard.newEntity("", "BDAY",
							birthday);
					vcard.addProperty(dateEntity);
				}
				changed = false;
				return true;
			}
		}
		return false;
	}

	@Override
	public final Date getModified() {
		return birthday;
	}
}
