/*
 * Extends Element with one accessor returning a code as a String.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

/**
 * A coded element.
 */
public interface Coded extends Element
{

	public abstract String getCode();

}
