/*
 * Extends Element with order text and label strings plus an int order index.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

public interface Ordered extends Element
{

	public abstract String getOrderText();


	public abstract int getOrderIndex();


	public abstract String getOrderLabel();

}
