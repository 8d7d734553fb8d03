/*
 * Extends Element with int offset and length plus key and value strings.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

public interface Indexed extends Element
{

	public abstract int getOffset();


	public abstract String getKey();


	public abstract int getLength();


	public abstract String getValue();

}
