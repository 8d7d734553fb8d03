/*
 * Extends Element with one accessor returning an address as a String.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

/**
 * A addressed element.
 */
public interface Addressed extends Element
{

	public abstract String getAddress();

}
