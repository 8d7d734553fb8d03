/*
 * Extends Element with an array of child elements, an editability check, and title and subtitle
 * strings; getName is only redeclared.
 */
package org.dmfs.g.property.values;

import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.util.DecodeException;

public interface Container extends Element
{

	@Override
	public abstract String getName();


	/**
	 * Both this and isEditable declare four checked exceptions that callers must catch or rethrow.
	 */
	public abstract Element[] getChildren() throws DataException, DecodeException, PropertyException, MissingValueException;


	public abstract boolean isEditable() throws DataException, DecodeException, PropertyException, MissingValueException;


	public abstract String getTitle();


	public abstract String getSubtitle();

}
