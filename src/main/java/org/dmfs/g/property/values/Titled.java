/*
 * Extends Element with one accessor returning a subject as a String.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

/**
 * A titled element.
 */
public interface Titled extends Element
{

	public abstract String getSubject();

}
