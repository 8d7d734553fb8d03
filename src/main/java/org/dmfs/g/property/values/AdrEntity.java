package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

/**
 * A postal address.
 */
public interface AdrEntity extends Element
{

	public abstract String getPoBox();


	public abstract String getExtendedAddress();


	public abstract String getStreet();


	public abstract String getLocality();


	public abstract String getRegion();


	public abstract String getPostalCode();


	public abstract String getCountry();


	/**
	 * The address type code, 0 for a custom type that {@link #getCustomLabel()} names.
	 */
	public abstract int getAddressType();


	public abstract String getCustomLabel();

}
