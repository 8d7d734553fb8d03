/*
 * Extends Element with version text and revision strings plus an int version number.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

public interface Versioned extends Element
{

	public abstract String getVersionText();


	public abstract int getVersion();


	public abstract String getRevision();

}
