/*
 * Keeps one contact group name in step with a card's CATEGORIES property. The name comes from a
 * Described sync element through addChild or from the first value of a CATEGORIES property read
 * off a card; writeToCard replaces or removes that property when the entity is flagged.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Described;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.util.DecodeException;

public class GroupEntity extends VCardEntity implements Described {

	private String category;
	private TextListEntity textListEntity = null;

	public GroupEntity(Element element) throws IOException,
			InstantiationException, SyncDataException, DataException,
			DecodeException, ComponentException, PropertyException,
			MissingValueException {
		super(element);
	}

	public GroupEntity(PropertyWrapper container) throws IOException, DecodeException, MissingValueException {
		if (!"CATEGORIES".equals(container.getName()))
			throw new IOException("can not load contact");
		// Only the first comma-separated value is kept; a rewrite replaces the whole property with
		// that one value, so the others are dropped from the card.
		String[] categories = ((TextListEntity) container).splitValues(",");
		// XXX: can we have more than one category in a card?
		category = categories[0];
		textListEntity = (TextListEntity) container;
	}

	@Override
	protected final boolean isCompatibleWith(Element asContainer) {
		return asContainer instanceof Described;
	}

	@Override
	public final String getParameter() {
		// The name is upper-cased in the key, so elements differing only in letter case count as
		// compatible.
		return "org.dmfs.sync.entities.contacts.SyncGroup:"
				+ category.toUpperCase();
	}

	@Override
	public final boolean isCompatible(Element asElement) {
		return asElement instanceof Described
				&& getParameter().equals(asElement.getParameter());
	}

	@Override
	public final void addChild(Element entity) {
		category = ((Described) entity).getDescription();
		changed = true;
	}

	@Override
	public final boolean matches(Element asElement) {
		// The key already holds the whole value, so compatibility alone decides a match.
		return isCompatible(asElement);
	}

	@Override
	public final boolean writeToCard(VCard vcard) throws PropertyException {
		if (changed || deleted) {
			if (deleted) {
				vcard.removeProperty(textListEntity);
				textListEntity = null;
				deleted = changed = false;
				return true;
			} else {
				if (changed) {
					if (textListEntity != null)
						vcard.removeProperty(textListEntity);
					// With a null name the old property is removed and nothing is added.
					if (category != null) {
						textListEntity = (TextListEntity) VCard.newEntity("",
								"CATEGORIES", category);
						vcard.addProperty(textListEntity);
					}
				}
				changed = false;
				return true;
			}
		}
		return false;
	}

	@Override
	public final String getDescription() {
		return category;
	}
}
