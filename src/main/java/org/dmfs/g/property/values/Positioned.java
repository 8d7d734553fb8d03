/*
 * Extends Element with place and place-suffix strings plus an int place index.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

public interface Positioned extends Element
{

	public abstract String getPlace();


	public abstract int getPlaceIndex();


	public abstract String getPlaceSuffix();

}
