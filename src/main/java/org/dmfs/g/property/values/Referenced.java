/*
 * Extends Element with reference and reference-label strings plus an int reference index.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

public interface Referenced extends Element
{

	public abstract String getReference();


	public abstract int getReferenceIndex();


	public abstract String getReferenceLabel();

}
