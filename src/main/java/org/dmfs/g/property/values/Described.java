/*
 * Extends Element with one accessor returning a description as a String.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

/**
 * A described element.
 */
public interface Described extends Element
{

	public abstract String getDescription();

}
