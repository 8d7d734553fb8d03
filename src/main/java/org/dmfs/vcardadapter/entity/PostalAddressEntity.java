/*
 * Maps a postal address between an AdrEntity sync element and a card's ADR property plus an
 * optional grouped X-ABLABEL property. The seven address components form the parameter, so an
 * entity pairs only with an element of identical components, and matches then compares address
 * type and custom label. setLabel reads the type from an X-ABLABEL on load; writeToCard rewrites
 * the ADR and keeps, updates, creates or removes the label under a shared group.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.AdrEntity;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.AddressTypeMapper;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.util.DecodeException;
import org.dmfs.util.CodecUtils;

public class PostalAddressEntity extends VCardEntity implements AdrEntity {

	private String poBox;
	private String extendedAddress;
	private String street;
	private String locality;
	private String region;
	private String postalCode;
	private String country;
	private int addressType;
	/**
	 * Custom label text; setLabel fills it only when the label maps to address type 0.
	 */
	private String customLabel;

	private StructuredTextEntity structuredEntity = null;
	/**
	 * The X-ABLABEL property grouped with the ADR, or null when none is known.
	 */
	private TextEntity labelEntity = null;

	public PostalAddressEntity(Element element) throws IOException,
			InstantiationException, SyncDataException, DataException,
			DecodeException, ComponentException, PropertyException,
			MissingValueException {
		super(element);
	}

	public PostalAddressEntity(PropertyWrapper container) throws IOException,
			DecodeException, MissingValueException {
		if (!"ADR".equals(container.getName()))
			throw new IOException("can not load contact");
		StructuredTextEntity property = (StructuredTextEntity) container;
		// ADR components are read by position: 0 post office box, 1 extended address, 2 street, 3
		// locality, 4 region, 5 postal code, 6 country; writeToCard writes them back in the same
		// order.
		poBox = property.getValue(0);
		extendedAddress = property.getValue(1);
		street = property.getValue(2);
		locality = property.getValue(3);
		region = property.getValue(4);
		postalCode = property.getValue(5);
		country = property.getValue(6);
		addressType = property.getType();
		structuredEntity = (StructuredTextEntity) container;
	}

	@Override
	protected final boolean isCompatibleWith(Element asContainer) {
		return AdrEntity.class.isInstance(asContainer);
	}

	@Override
	public final String getParameter() {
		// Joins a fixed prefix and all seven components with colons, so any component change gives
		// a new key and breaks compatibility with the old element.
		return CodecUtils.join(":", new String[] {
				"org.dmfs.sync.entities.contacts.SyncPostal", poBox,
				extendedAddress, street, locality, region, postalCode, country });
	}

	@Override
	public final boolean isCompatible(Element asElement) {
		return AdrEntity.class.isInstance(asElement)
				&& getParameter().equals(asElement.getParameter());
	}

	@Override
	public final void addChild(Element entity) {
		poBox = ((AdrEntity) entity).getPoBox();
		extendedAddress = ((AdrEntity) entity).getExtendedAddress();
		street = ((AdrEntity) entity).getStreet();
		locality = ((AdrEntity) entity).getLocality();
		region = ((AdrEntity) entity).getRegion();
		postalCode = ((AdrEntity) entity).getPostalCode();
		country = ((AdrEntity) entity).getCountry();
		addressType = ((AdrEntity) entity).getAddressType();
		customLabel = ((AdrEntity) entity).getCustomLabel();
		changed = true;
	}

	@Override
	public final boolean matches(Element asElement) {
		return isCompatible(asElement)
				&& addressType == ((AdrEntity) asElement).getAddressType()
				&& TextUtils.equals(customLabel,
						((AdrEntity) asElement).getCustomLabel());
	}

	@Override
	public final void setLabel(TextEntity label) throws DecodeException,
			MissingValueException {
		String value = label.getText();
		// find the type and extract custom labels
		addressType = AddressTypeMapper.typeOf(value);
		// Type 0 means the label names no known type, so its unwrapped text is kept as the custom
		// label; a known type leaves customLabel as it was.
		if (addressType == 0) {
			customLabel = AddressTypeMapper.unwrapValue(value);
			Logger.verbose("org.dmfs.vcardadapter.entity.VCardADREntity",
					"get custom type from label " + customLabel);
		}
		labelEntity = label;
	}

	@Override
	public final boolean writeToCard(VCard vcard) throws PropertyException {
		if (changed || deleted) {
			if (deleted) {
				// Deletion removes the ADR and any label property from the card and clears both
				// flags.
				vcard.removeProperty(structuredEntity);
				if (labelEntity != null)
					vcard.removeProperty(labelEntity);
				structuredEntity = null;
				deleted = changed = false;
				return true;
			} else {
				if (changed) {
					if (structuredEntity != null) {
						vcard.removeProperty(structuredEntity);
					}
					// write ADR entity
					String label = AddressTypeMapper.nameForType(addressType,
							customLabel); // we need the label
					String group = "";
					// make a group name if we have both, label and adr
					if (labelEntity != null && label != null) {
						// An existing label keeps its group so the rewritten ADR stays paired with
						// it.
						group = labelEntity.getGroup();
					}
					// make a grup and write out both
					if (labelEntity == null && label != null) {
						// build a group name
						String groupName = poBox + extendedAddress + street
								+ locality + region + postalCode;
						// The group name joins the first six components, leaving out the country,
						// and strips runs of characters other than ASCII letters and digits: 12,
						// B, Main St, Town, R and 123-45 give 12BMainStTownR12345, hence
						// itemadr12BMainStTownR12345.
						groupName = groupName.replaceAll("[^a-zA-Z0-9]+", "");
						group = "itemadr" + groupName;
					}
					// Unlike the e-mail entity, the ADR is rewritten without any null check on its
					// components.
					structuredEntity = (StructuredTextEntity) VCard
							.newEntity(
									group,
									"ADR",
									new String[] { poBox, extendedAddress,
											street, locality, region,
											postalCode, country });
					// The numeric address type goes onto the new ADR property itself, alongside
					// any label.
					structuredEntity.setType(addressType);
					vcard.addProperty(structuredEntity);
					// Without a label, an existing X-ABLABEL is removed from the card and
					// labelEntity is cleared.
					if (label != null) {
						Logger
								.verbose(
										"org.dmfs.vcardadapter.entity.VCardADREntity",
										"Committing label " + label);
						if (labelEntity != null) {
							// An existing label is updated in place, so it keeps its group.
							labelEntity.setText(label);
						} else {
							labelEntity = (TextEntity) VCard.newEntity(group, "X-ABLABEL",
									label);
							vcard.addProperty(labelEntity);
						}
					} else {
						if (labelEntity != null) {
							vcard.removeProperty(labelEntity);
							labelEntity = null;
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
	public final String getPoBox() {
		return poBox;
	}

	@Override
	public final String getExtendedAddress() {
		return extendedAddress;
	}

	@Override
	public final String getStreet() {
		return street;
	}

	@Override
	public final String getLocality() {
		return locality;
	}

	@Override
	public final String getRegion() {
		return region;
	}

	@Override
	public final String getPostalCode() {
		return postalCode;
	}

	@Override
	public final String getCountry() {
		return country;
	}

	@Override
	public final int getAddressType() {
		return addressType;
	}

	@Override
	public final String getCustomLabel() {
		return customLabel;
	}
}
