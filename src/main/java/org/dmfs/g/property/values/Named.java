/*
 * Extends Element with one accessor returning a heading as a String.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

/**
 * A named element.
 */
public interface Named extends Element
{

	public abstract String getHeading();

}
