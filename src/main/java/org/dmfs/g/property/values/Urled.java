/*
 * Extends Element with one accessor, getUrl, returning a plain String.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

/**
 * A urled element.
 */
public interface Urled extends Element
{

	public String getUrl();

}
