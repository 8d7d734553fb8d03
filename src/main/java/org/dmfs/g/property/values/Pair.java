/*
 * Extends Element with two string accessors, getFirst and getSecond, and nothing else.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

public interface Pair extends Element
{

	public abstract String getFirst();


	public abstract String getSecond();

}
