/*
 * Maps one e-mail address, with its numeric type and optional custom label, between a Versioned
 * sync element and a card's EMAIL property plus an optional grouped X-ABLABEL property. The
 * address is part of the parameter, so entities pair only with elements for the same address, and
 * matches then compares the type and custom label. setLabel reads the type back from an X-ABLABEL
 * on load, and writeToCard writes the address and label again under a shared group name.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Versioned;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.InternetTypeMapper;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.util.DecodeException;

public class EmailEntity extends VCardEntity implements Versioned {

	private String address;
	private int type;
	/**
	 * Holds the custom label text; setLabel fills it only when the label maps to type 0.
	 */
	private String customType;

	private TextEntity emailEntity = null;
	/**
	 * The X-ABLABEL property tied to the address by group, or null when the card has none for it.
	 */
	private TextEntity labelEntity = null;

	public EmailEntity(Element element) throws IOException,
			InstantiationException, SyncDataException, DataException,
			DecodeException, ComponentException, PropertyException,
			MissingValueException {
		super(element);
	}

	public EmailEntity(PropertyWrapper container) throws IOException,
			DecodeException, MissingValueException {
		if (!"EMAIL".equals(container.getName()))
			throw new IOException("can not load contact");
		TextEntity property = (TextEntity) container;
		address = property.getText();
		type = property.getType();
		emailEntity = (TextEntity) container;
	}

	@Override
	protected final boolean isCompatibleWith(Element asContainer) {
		return Versioned.class.isInstance(asContainer);
	}

	@Override
	public final String getParameter() {
		return "org.dmfs.sync.entities.contacts.SyncEmail:" + address;
	}

	@Override
	public final boolean isCompatible(Element asElement) {
		return Versioned.class.isInstance(asElement)
				&& getParameter().equals(asElement.getParameter());
	}

	@Override
	public final void addChild(Element entity) {
		// The Versioned element's version text, version and revision carry the address, type and
		// custom label.
		address = ((Versioned) entity).getVersionText();
		type = ((Versioned) entity).getVersion();
		customType = ((Versioned) entity).getRevision();
		changed = true;
	}

	@Override
	public final boolean matches(Element asElement) {
		return isCompatible(asElement) && type == ((Versioned) asElement).getVersion()
				&& TextUtils.equals(customType, ((Versioned) asElement).getRevision());
	}

	@Override
	public final void setLabel(TextEntity label) throws DecodeException,
			MissingValueException {
		String value = label.getText();
		// find the type and extract custom labels
		type = InternetTypeMapper.typeOf(value);
		// Type 0 means the label names no known type, so its unwrapped text becomes the custom
		// label; for known types customType keeps any earlier value.
		if (type == 0) {
			customType = InternetTypeMapper.unwrapValue(value);
			Logger.verbose("org.dmfs.vcardadapter.entity.VCardEMAILEntity",
					"get custom type from label " + customType);
		}
		labelEntity = label;
	}

	@Override
	public final boolean writeToCard(VCard vcard) throws PropertyException {
		if (changed || deleted) {
			if (deleted) {
				vcard.removeProperty(emailEntity);
				if (labelEntity != null)
					vcard.removeProperty(labelEntity);
				emailEntity = null;
				deleted = changed = false;
				return true;
			} else {
				if (changed) {
					if (emailEntity != null) {
						vcard.removeProperty(emailEntity);
					}
					// A null address removes the old EMAIL and writes nothing, leaving any label
					// property in place.
					if (address != null) {
						String label = InternetTypeMapper.nameForType(type,
								customType); // we need the label
						String group = "";
						// make a group name if we have both, label and email
						if (labelEntity != null && label != null) {
							// An existing label keeps its group so the new EMAIL stays paired with
							// it.
							group = labelEntity.getGroup();
						}
						// make a grup and write out both
						if (labelEntity == null && label != null) {
							// build a group name
							group = "itememail" + address.replaceAll("[^a-zA-Z0-9]+", "");
						}
						emailEntity = (TextEntity) VCard.newEntity(group, "EMAIL", address);
						emailEntity.setType(type);
						vcard.addProperty(emailEntity);
						if (label != null) {
							Logger
									.verbose(
											"org.dmfs.vcardadapter.entity.VCardEMAILEntity",
											"Committing label " + label);
							if (labelEntity != null) {
								// An existing label is updated in place, keeping its group.
								labelEntity.setText(label);
							} else {
								labelEntity = (TextEntity) VCard.newEntity(group,
										"X-ABLABEL", label);
								vcard.addProperty(labelEntity);
							}
						} else {
							// Without a label, an existing X-ABLABEL is removed from the card and
							// labelEntity is cleared.
							if (labelEntity != null) {
								vcard.removeProperty(labelEntity);
								labelEntity = null;
							}
						}
					}
				}
				changed = false;
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final String getVersionText() {
		return address;
	}

	@Override
	public final int getVersion() {
		return type;
	}

	@Override
	public final String getRevision() {
		return customType;
	}
}
