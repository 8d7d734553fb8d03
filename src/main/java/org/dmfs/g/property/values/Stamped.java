/*
 * Extends Element with one accessor returning a stamp as a String.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

public interface Stamped extends Element
{

	public abstract String getStamp();

}
