/*
 * Common contract that every element type in these packages extends: string accessors for name,
 * group and parameter, an int count, a validity check, integer flag tests, comparison against
 * another element, and attaching a child element.
 */
package org.dmfs.g.property;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.sync.DataException;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.util.DecodeException;

/**
 * Base interface of all elements.
 */
public interface Element
{

	public abstract String getName();


	/**
	 * Callers must catch or declare all eight checked exception types listed here.
	 */
	public abstract void addChild(Element child) throws ComponentException, SyncDataException, PropertyException, MissingValueException,
		DecodeException, DataException, InstantiationException, IOException;


	public abstract boolean hasFlag(int flag);


	public abstract boolean matches(Element template);


	public abstract boolean isCompatible(Element propertyComponent);


	public abstract String getGroup();


	public abstract String getParameter();


	public abstract int getCount();


	public abstract boolean isValid();

}
