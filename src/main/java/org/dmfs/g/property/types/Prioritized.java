package org.dmfs.g.property.types;

import org.dmfs.g.property.Element;

/**
 * A prioritized element
 */
public interface Prioritized extends Element
{

	/**
	 * @return the 'priority' value as an integer
	 */
	public abstract int getPriority();


	/**
	 * @return the order of this element
	 */
	public abstract int getOrder();

}
