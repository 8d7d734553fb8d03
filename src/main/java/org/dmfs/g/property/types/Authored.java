/*
 * Extends Element with a read-only flag and an author string; getName is only redeclared.
 */
package org.dmfs.g.property.types;

import org.dmfs.g.property.Element;

/**
 * An authored element.
 */
public interface Authored extends Element
{

	@Override
	public abstract String getName();


	public abstract boolean isReadOnly();


	public abstract String getAuthor();

}
