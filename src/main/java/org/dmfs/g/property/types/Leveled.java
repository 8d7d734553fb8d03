/*
 * Extends Element with one accessor returning the level as an int.
 */
package org.dmfs.g.property.types;

import org.dmfs.g.property.Element;

/**
 * A leveled element.
 */
public interface Leveled extends Element
{

	public abstract int getLevel();

}
