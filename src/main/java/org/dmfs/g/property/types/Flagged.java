/*
 * Extends Element with one boolean query, isAllDay, and nothing else.
 */
package org.dmfs.g.property.types;

import org.dmfs.g.property.Element;

/**
 * A flagged element.
 */
public interface Flagged extends Element
{

	public boolean isAllDay();

}
