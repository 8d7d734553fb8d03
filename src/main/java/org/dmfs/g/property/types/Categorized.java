/*
 * Extends Element with a raw, untyped Set of categories; getName is only redeclared.
 */
package org.dmfs.g.property.types;

import java.util.Set;

import org.dmfs.g.property.Element;

/**
 * A categorized element.
 */
public interface Categorized extends Element
{

	@Override
	public abstract String getName();


	public abstract Set getCategories();

}
