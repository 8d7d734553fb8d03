package org.dmfs.mimedir.icalendar;

/**
 * PropertyDefinition is a simple helper class that carries the name, mapped class, and the cardinality of a property.<br/>
 * In other words: PropertyDefinition is a structure to describe a property, but it can't be used to access an actual property.
 */
final class PropertyDefinition
{
	/**
	 * Immutable value holder. The min and max counts are stored here but not checked in this
	 * class.
	 */
	final Class entityClass;
	final String name;
	final int minCount;
	final int maxCount;


	PropertyDefinition(Class entityClass, String name, int minCount, int maxCount)
	{
		this.entityClass = entityClass;
		this.name = name;
		this.minCount = minCount;
		this.maxCount = maxCount;
	}

}
