/*
 * Extends Element with start, end and duration as boxed Integers, which may be null, plus location
 * and summary strings.
 */
package org.dmfs.g.property.types;

import org.dmfs.g.property.Element;

public interface Scheduled extends Element
{

	public abstract Integer getStart();


	public abstract Integer getEnd();


	public abstract Integer getDuration();


	public abstract String getLocation();


	public abstract String getSummary();

}
