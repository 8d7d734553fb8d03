/*
 * Extends Element with one accessor returning an Android Time object.
 */
package org.dmfs.g.property.types;

import android.text.format.Time;

import org.dmfs.g.property.Element;

/**
 * A timed element.
 */
public interface Timed extends Element
{

	public abstract Time getTime();

}
