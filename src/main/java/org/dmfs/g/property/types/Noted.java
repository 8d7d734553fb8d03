/*
 * Extends Element with an optional flag and a note string; getName is only redeclared.
 */
package org.dmfs.g.property.types;

import org.dmfs.g.property.Element;

/**
 * A noted element.
 */
public interface Noted extends Element
{

	@Override
	public abstract String getName();


	public abstract boolean isOptional();


	public abstract String getNote();

}
