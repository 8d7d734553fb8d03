/*
 * Extends Element with one accessor returning a tag as a String.
 */
package org.dmfs.g.property.types;

import org.dmfs.g.property.Element;

/**
 * A tagged element.
 */
public interface Tagged extends Element
{

	public abstract String getTag();

}
