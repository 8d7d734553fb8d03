/*
 * Extends Element with one accessor returning a java.util.Date value.
 */
package org.dmfs.g.property.values;

import java.util.Date;

import org.dmfs.g.property.Element;

/**
 * A modified element.
 */
public interface Modified extends Element
{

	public abstract Date getModified();

}
