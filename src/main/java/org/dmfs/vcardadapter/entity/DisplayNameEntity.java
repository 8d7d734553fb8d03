/*
 * Keeps a contact's formatted name in step with a card's FN property. The text comes either from a
 * Labelled sync element via addChild or from an FN property read off a card, and writeToCard
 * pushes pending edits or a deletion back into the card.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Labelled;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.util.DecodeException;

public class DisplayNameEntity extends VCardEntity implements Labelled {

	private String displayName;
	private TextEntity nameEntity = null;

	public DisplayNameEntity(Element element) throws IOException,
			InstantiationException, SyncDataException, DataException,
			DecodeException, ComponentException, PropertyException,
			MissingValueException {
		super(element);
	}

	public DisplayNameEntity(PropertyWrapper container) throws IOException,
			DecodeException, MissingValueException {
		if (!"FN".equals(container.getName()))
			throw new IOException("can not load contact");
		// The cast assumes an FN property is a TextEntity; any other kind fails with a
		// ClassCastException.
		displayName = ((TextEntity) container).getText();
		nameEntity = (TextEntity) container;
	}

	@Override
	protected final boolean isCompatibleWith(Element asContainer) {
		return Labelled.class.isInstance(asContainer);
	}

	@Override
	public final String getParameter() {
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}

	@Override
	public final boolean isCompatible(Element asElement) {
		return Labelled.class.isInstance(asElement)
				&& "org.dmfs.sync.entities.contacts.SyncDisplayName"
						.equals(asElement.getParameter());
	}

	@Override
	public final void addChild(Element entity) {
		// Unlike the date entities, a null label is taken as well and still marks a change.
		displayName = ((Labelled) entity).getLabelText();
		changed = true;
	}

	@Override
	public final boolean matches(Element asElement) {
		// TextUtils.equals counts two nulls as equal, so an incoming null name matches an entity
		// holding none.
		return isCompatible(asElement)
				&& TextUtils.equals(displayName, ((Labelled) asElement)
						.getLabelText());
	}

	@Override
	public final boolean writeToCard(VCard vcard) throws PropertyException {
		if (changed || deleted) {
			if (deleted) {
				vcard.removeProperty(nameEntity);
				nameEntity = null;
				deleted = changed = false;
				return true;
			} else {
				if (changed) {
					if (nameEntity != null)
						vcard.removeProperty(nameEntity);
					// With no name left, the old FN is removed and none is added, yet the call
					// still reports a change; nameEntity keeps its old reference.
					if (displayName != null) {
						nameEntity = (TextEntity) VCard.newEntity("", "FN",
								displayName);
						vcard.addProperty(nameEntity);
					}
				}
				changed = false;
				return true;
			}
		}
		return false;
	}

	@Override
	public final String getLabelText() {
		return displayName;
	}
}
