/*
 * Extends Element with one accessor returning label text as a String.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

/**
 * A labelled element.
 */
public interface Labelled extends Element
{

	public abstract String getLabelText();

}
