/*
 * Fixed description of how one vCard property is handled: its value class, parameter name, an
 * optional TypeMapping and an optional limit.
 */
package org.dmfs.mimedir.vcard;

/**
 * Internal class holding information about vCard properties.
 * 
 */
final class PropertySpec
{
	final Class valueClass;
	final String paramName;
	final TypeMapping typeMapper;
	final int limit;
	/**
	 * Set to 1 only by the constructor that takes a limit, and to -1 otherwise, in which case
	 * limit stays 0.
	 */
	final int hasLimit;

	PropertySpec(Class valueClass, String paramName)
	{
		this.valueClass = valueClass;
		this.paramName = paramName;
		this.typeMapper = null;
		this.limit = 0;
		this.hasLimit = -1;
	}

	PropertySpec(Class valueClass, String paramName, int limit)
	{
		this.valueClass = valueClass;
		this.paramName = paramName;
		this.typeMapper = null;
		this.limit = limit;
		this.hasLimit = 1;
	}

	PropertySpec(Class valueClass, String paramName, TypeMapping typeMapper)
	{
		this.valueClass = valueClass;
		this.paramName = paramName;
		this.typeMapper = typeMapper;
		this.limit = 0;
		this.hasLimit = -1;
	}
}
