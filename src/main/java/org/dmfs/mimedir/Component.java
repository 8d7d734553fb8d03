/*
 * Holds a parsed MIME-directory component as an ordered list of properties and nested
 * sub-components, with lookup indexes by upper-cased property name and by runtime class. The
 * reader constructor parses content lines until END. Each BEGIN line becomes a sub-component
 * through ComponentFactory, and every other line becomes a property wrapper whose class comes from
 * findComponentClass. The add and remove methods keep the lists and indexes in step, so changing
 * the lists directly would leave the indexes stale. Output walks the properties first and then the
 * sub-components, either as folded strings (toLines) or through a FoldingWriter.
 */
package org.dmfs.mimedir;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.InvalidLineException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.util.FlagUtils;

public abstract class Component
{
	/**
	 * Name-value pair containing Property names and classes.
	 */
	private static final Map classRegistry = new HashMap();

	/**
	 * Every property in insertion order; this order is the output order of toLines and write.
	 */
	protected final ArrayList properties = new ArrayList();
	
	/**
	 * Maps the upper-cased (English locale) name to a List of wrappers in insertion order, so
	 * getFirstPropertyNamed returns the earliest one added.
	 */
	protected final Map propertiesByName = new HashMap();
	
	@SuppressWarnings("unchecked")
	protected final Map propertiesByClass = new HashMap();
	
	/**
	 * Sub-components in output order; addSubComponentFirst inserts at index 0.
	 */
	protected final ArrayList subComponents = new ArrayList();
	
	protected final Map subComponentsByType = new HashMap();

	@SuppressWarnings("unchecked")
	protected final Map subComponentsByClass = new HashMap();

	/**
	 * Bit flags handed to each parsed MimeDirProperty and to child components; bit 16 keeps
	 * unknown properties as generic wrappers.
	 */
	protected final int flags;
	
	
	public Component(int flags)
	{
		this.flags = flags;
	}


	/**
	 * Parses inside the constructor, so subclass instance fields are not yet initialised while the
	 * overridable createProperty and findComponentClass run; subclasses here rely only on static
	 * registries.
	 */
	public Component(ContentLineReader pReader, int flags) throws IOException
	{
		this.flags = flags;
		parse(pReader);
	}
	
	
	/**
	 * Parse the content lines.
	 * 
	 * @param reader
	 */
	private void parse(ContentLineReader reader) throws IOException
	{
		String line;
		MimeDirProperty parser;
		// Stops at end of stream or at the first END line; the END value is not compared with this
		// component's name.
		while ((line = reader.readContentLine()) != null)
		{
			try
			{
				parser = new MimeDirProperty(line, flags);
			}
			catch (InvalidLineException e)
			{
				// A line that fails to parse is logged and skipped instead of ending the parse.
				Log.v("org.dmfs.mimedir.Profile", "skipping invalid content line: \"" + line + "\" " + e.getMessage());
				continue;
			}

			if ("END".equals(parser.getName().toUpperCase()))
			{
				break;
			}
			else if ("BEGIN".equalsIgnoreCase(parser.getName()))
			{
				try
				{
					// The same reader is passed on, so lines the child consumes are not seen again
					// by this loop.
					addSubComponent(ComponentFactory.createComponent(parser, reader, flags));
				}
				catch (InstantiationException e)
				{
					// A child that cannot be created is printed and dropped, and the loop goes on
					// with the next line.
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (ComponentException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					// A rejected property is dropped; with flag 16 an unknown name becomes a plain
					// PropertyWrapper instead of failing.
					addProperty(createProperty(parser));
				}
				catch (PropertyException e)
				{
					e.printStackTrace();
				}
			}

		}
	}

	
	/**
	 * This method returns the Component specific Property class for the passed property name. Subclasses can override this method to return the class applicable
	 * for this Component.
	 * 
	 * @param name
	 * @return The corresponding Property class to use for this Component.
	 * @throws PropertyException
	 */
	@SuppressWarnings("unchecked")
	protected Class findComponentClass(String name) throws PropertyException
	{
		// The lookup uses the name exactly as parsed, with no case folding; a registered class
		// that is not a PropertyWrapper counts as unknown.
		Class result = (Class) classRegistry.get(name);
		if (result == null || !PropertyWrapper.class.isAssignableFrom(result))
		{
			throw new PropertyException("\"" + name + "\" not applicable for current profile");
		}
		return result;
	}

	/**
	 * Get all properties of this Component.
	 * 
	 * @return an ArrayList with all properties. Never <code>null</code>.
	 */
	public final ArrayList getProperties()
	{
		// Returns the live list; adding or removing through it bypasses the name and class
		// indexes.
		return properties;
	}

	public abstract String getName();

	/**
	 * Appends this component's folded property lines and then each sub-component's lines,
	 * recursively, to text, and returns that same list; the base adds no BEGIN/END lines, so
	 * subclasses wrap them around this call.
	 */
	public ArrayList toLines(ArrayList text)
	{
		for (Iterator iterator = properties.iterator(); iterator.hasNext();)
		{
			text.add(MimeDirProperty.foldLine(((PropertyWrapper) iterator.next()).toString()));
		}

		for (Iterator iterator = subComponents.iterator(); iterator.hasNext();)
		{
			((Component) iterator.next()).toLines(text);
		}

		return text;
	}

	@Override
	public String toString()
	{
		// Lines are joined with CRLF; the empty entry added last makes the result end with a CRLF.
		ArrayList lines = new ArrayList();
		toLines(lines);
		lines.add("");
		return TextUtils.join("\r\n", lines);
	}

	
	public final Set getSubComponentsOfType(Class pType)
	{
		// Returns null, not an empty set, when no sub-component of exactly that runtime class was
		// ever added; subclasses of pType do not match.
		return (Set) subComponentsByClass.get(pType);
	}


	protected PropertyWrapper createProperty(MimeDirProperty parser) throws PropertyException
	{
		String name = parser.getName();
		Class propertyClass;
		try
		{
			propertyClass = findComponentClass(name);
		}
		catch (PropertyException e)
		{
			// flag 16 keeps unknown properties as generic properties
			if (FlagUtils.hasFlags(flags, 16))
			{
				return new PropertyWrapper(parser);
			}
			else
			{
				throw e;
			}
		}

		try
		{
			// Each property class needs a public constructor taking a MimeDirProperty; any
			// reflective failure is printed and then leads to the PropertyException below.
			Constructor constructor = propertyClass.getConstructor(new Class[] { MimeDirProperty.class });
			return (PropertyWrapper) constructor.newInstance(new Object[] { parser });
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}

		throw new PropertyException("could not instantiate \"" + name + "\"");
	}

	public final void writeTo(OutputStream out)
	{
		// Creates a new FoldingWriter on each call; the stream is neither flushed nor closed here.
		write(new FoldingWriter(out));
	}


	/**
	 * Uses the same order as toLines, properties first and then sub-components recursively;
	 * subclasses write their BEGIN/END around this call.
	 */
	protected void write(FoldingWriter writer)
	{
		for (Iterator iterator = properties.iterator(); iterator.hasNext();)
		{
			((PropertyWrapper) iterator.next()).writeTo(writer);
		}

		for (Iterator iterator = subComponents.iterator(); iterator.hasNext();)
		{
			((Component) iterator.next()).write(writer);;
		}
	}

	/**
	 * Adds a property to this Component.
	 * 
	 * @param property
	 */
	@SuppressWarnings("unchecked")
	public final void addProperty(PropertyWrapper property)
	{
		// null is ignored. The wrapper goes into the list and into both indexes; adding the same
		// wrapper twice duplicates it in the list and the name index but not in the class set.
		if (property != null)
		{
			String name = property.getName().toUpperCase(Locale.ENGLISH);
			properties.add(property);
			List byName = (List) propertiesByName.get(name);
			if (byName == null)
			{
				byName = new ArrayList();
				propertiesByName.put(name, byName);
			}

			byName.add(property);
			Set byClass = (Set) propertiesByClass.get(property.getClass());
			if (byClass == null)
			{
				byClass = new HashSet();
				propertiesByClass.put(property.getClass(), byClass);
			}

			byClass.add(property);
		}
	}


	/**
	 * null is ignored; the component is appended at the end, unlike addSubComponentFirst.
	 */
	public void addSubComponent(Component component) throws ComponentException
	{
		if (component != null)
		{
			subComponents.add(component);
			Set byClass;
			byClass = (Set) subComponentsByClass.get(component.getClass());
			if (byClass == null)
			{
				byClass = new HashSet();
				subComponentsByClass.put(component.getClass(), byClass);
			}

			byClass.add(component);
		}
	}

	public final List getPropertiesNamed(String pName)
	{
		// The key is upper-cased like the stored keys. A miss returns a new empty
		// list that is not stored, so adding to it has no effect.
		List result = (List) propertiesByName.get(pName.toUpperCase(Locale.ENGLISH));

		return result == null ? new ArrayList() : result;
	}


	/**
	 * Removes the first equal occurrence from the list and the name index, and the entry from the
	 * class set; the emptied name list stays in the map, and getFirstPropertyNamed treats it as
	 * absent.
	 */
	public final void removeProperty(PropertyWrapper property)
	{
		if (property != null)
		{
			String name = property.getName().toUpperCase(Locale.ENGLISH);
			properties.remove(property);
			List byName = (List) propertiesByName.get(name);
			if (byName != null)
			{
				byName.remove(property);
			}

			Set byClass = (Set) propertiesByClass.get(property.getClass());
			if (byClass != null)
			{
				byClass.remove(property);
			}
		}
	}
	

	/**
	 * Same as addSubComponent but inserts at index 0, so this child is written before the others.
	 */
	public final void addSubComponentFirst(Component component)
	{
		if (component != null)
		{
			subComponents.add(0, component);
			Set byType = (Set) subComponentsByClass.get(component.getClass());
			if (byType == null)
			{
				byType = new HashSet();
				subComponentsByClass.put(component.getClass(), byType);
			}

			byType.add(component);
		}
	}


	public final PropertyWrapper getFirstPropertyNamed(String pName)
	{
		List byName = (List) propertiesByName.get(pName.toUpperCase(Locale.ENGLISH));
		// Returns the earliest added property with that name, or null when none was added or all
		// were removed.
		return byName == null ? null : byName.size() == 0 ? null : (PropertyWrapper) byName.get(0);
	}

	/**
	 * Removes every property with the same name, case-insensitively, then appends this one, so it
	 * moves to the end of the output order.
	 */
	public final void replaceProperty(PropertyWrapper property)
	{
		// property must not be null here, because getName is called on it at once, unlike
		// addProperty.
		removePropertiesNamed(property.getName());
		addProperty(property);
	}


	public final void removeSubComponent(Component component)
	{
		if (component != null)
		{
			// The class entry stays in the map, possibly as an empty set, so
			// getSubComponentsOfType then returns an empty set instead of null.
			subComponents.remove(component);
			Set byType = (Set) subComponentsByClass.get(component.getClass());
			if (byType != null)
			{
				byType.remove(component);
			}
		}
	}


	public final void removePropertiesNamed(String pName)
	{
		// Iterates over a copy because removeProperty edits the very list that getPropertiesNamed
		// returns; iterating that list directly would throw ConcurrentModificationException.
		for (Iterator i = new HashSet(getPropertiesNamed(pName)).iterator(); i.hasNext();)
		{
			removeProperty((PropertyWrapper) i.next());
		}
	}
}
