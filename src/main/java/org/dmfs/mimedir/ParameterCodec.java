package org.dmfs.mimedir;

import java.util.Set;

/**
 * Defines the interface for a codec used by {@link MimeDirProperty} to convert parameters from their external representation (a Set of Strings) to an
 * internal representation and back.
 */
public interface ParameterCodec
{
	/**
	 * Converts a parameter as text to it's internal representation.
	 * 
	 * @param value
	 *            The external representation of a parameter. This may not be <code>null</code>.
	 * @return The internal representation of the parameter.
	 * @throws IllegalArgumentException
	 *             if the given set of values can't be parsed.
	 */
	public Object toValue(Set<String> value);


	/**
	 * Converts a parameter to it's external representation.
	 * 
	 * @param parameter
	 *            The internal representation of a parameter. This may not be <code>null</code>.
	 * @return The external representation of the parameter.
	 * @throws IllegalArgumentException
	 *             if the given object can't be converted.
	 */
	public Set<String> toSet(Object parameter);


	/**
	 * Tests if a parameter with a given name is supported.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @return <code>true</code> if a parameter with the given name is supported, <code>false</code> otherwise.
	 */
	public boolean isSupported(String name);
}
