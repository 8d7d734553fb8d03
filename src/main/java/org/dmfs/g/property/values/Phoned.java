/*
 * Extends Element with one accessor returning a phone value as a String.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

/**
 * A phoned element.
 */
public interface Phoned extends Element
{

	public abstract String getPhone();

}
