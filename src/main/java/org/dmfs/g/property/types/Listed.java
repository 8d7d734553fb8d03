/*
 * Extends Element with an accessor returning items as a raw, untyped List.
 */
package org.dmfs.g.property.types;

import java.util.List;

import org.dmfs.g.property.Element;

/**
 * A listed element.
 */
public interface Listed extends Element
{

	public abstract List getItems();

}
