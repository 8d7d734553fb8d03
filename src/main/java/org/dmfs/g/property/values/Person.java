/*
 * Extends Element with five name strings, full, first, last, nickname and prefix, each with its
 * own accessor.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

/**
 * A person.
 */
public interface Person extends Element
{

	public abstract String getFullName();


	public abstract String getFirstName();


	public abstract String getLastName();


	public abstract String getNickname();


	public abstract String getPrefix();

}
