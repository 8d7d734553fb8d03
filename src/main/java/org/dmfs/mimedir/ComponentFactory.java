package org.dmfs.mimedir;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.InvalidLineException;

/**
 * Creates components by the name of their BEGIN line. Every component class registers itself under its name and provides public constructors taking
 * <code>(Integer flags)</code> and <code>(ContentLineReader, Integer flags)</code>.
 */
public final class ComponentFactory
{
	/**
	 * Maps upper-cased component names to component classes.
	 */
	private static final Map<String, Class<? extends Component>> registry = new HashMap<String, Class<? extends Component>>();


	private ComponentFactory()
	{
	}


	/**
	 * Register a component class for the given name. A second class with the same name replaces the first.
	 * 
	 * @param name
	 *            The name in the BEGIN line.
	 * @param componentClass
	 *            The {@link Component} class to create for that name.
	 */
	public static void register(String name, Class<? extends Component> componentClass)
	{
		synchronized (registry)
		{
			registry.put(name.toUpperCase(), componentClass);
		}
	}


	private static Class<? extends Component> find(String name)
	{
		synchronized (registry)
		{
			return registry.get(name.toUpperCase(Locale.ENGLISH));
		}
	}


	/**
	 * Create a new empty component of the given name.
	 * 
	 * @param name
	 *            The name of the component, like "VEVENT".
	 * @return The new {@link Component}.
	 * @throws InstantiationException
	 *             if the name is unknown or the component could not be created.
	 */
	public static Component createComponent(String name) throws InstantiationException
	{
		Class<? extends Component> componentClass = find(name);
		if (componentClass == null)
		{
			throw new InstantiationException("unknown component \"" + name + "\"");
		}
		try
		{
			return componentClass.getConstructor(Integer.class).newInstance(Integer.valueOf(0));
		}
		catch (InstantiationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw (InstantiationException) new InstantiationException("could not instantiate \"" + name + "\"").initCause(e);
		}
	}


	/**
	 * Parse the component that starts with the given BEGIN line. The reader is left behind the matching END line. Components with an unknown name are
	 * skipped.
	 * 
	 * @param begin
	 *            The BEGIN line that has been read already.
	 * @param reader
	 *            The reader to read the component from.
	 * @param flags
	 *            The flags for the component.
	 * @return The new {@link Component} or <code>null</code> if the name is unknown.
	 */
	public static Component createComponent(MimeDirProperty begin, ContentLineReader reader, int flags) throws IOException, InstantiationException,
		IllegalAccessException, ComponentException
	{
		String name = begin.getValue() == null ? "" : begin.getValue().trim();
		Class<? extends Component> componentClass = find(name);
		if (componentClass == null)
		{
			skip(reader);
			return null;
		}

		try
		{
			return componentClass.getConstructor(ContentLineReader.class, Integer.class).newInstance(reader, Integer.valueOf(flags));
		}
		catch (NoSuchMethodException e)
		{
			throw (InstantiationException) new InstantiationException("no reader constructor in " + componentClass.getName()).initCause(e);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof IOException)
			{
				throw (IOException) e.getCause();
			}
			throw (ComponentException) new ComponentException("could not instantiate \"" + name + "\"").initCause(e.getCause());
		}
	}


	/**
	 * Read the next component from the reader. Lines before the first BEGIN line are skipped.
	 * 
	 * @param reader
	 *            The reader to read the component from.
	 * @param flags
	 *            The flags for the component.
	 * @return The new {@link Component} or <code>null</code> if there is no (known) component left.
	 * @throws InvalidLineException
	 *             if a line before the component could not be parsed.
	 */
	public static Component createComponent(ContentLineReader reader, int flags) throws IOException, InstantiationException, InvalidLineException
	{
		String line;
		while ((line = reader.readContentLine()) != null)
		{
			if (line.trim().length() == 0)
			{
				continue;
			}

			MimeDirProperty begin = new MimeDirProperty(line, flags);
			if ("BEGIN".equalsIgnoreCase(begin.getName()))
			{
				try
				{
					Component component = createComponent(begin, reader, flags);
					if (component != null)
					{
						return component;
					}
				}
				catch (IllegalAccessException e)
				{
					throw (InstantiationException) new InstantiationException(e.getMessage()).initCause(e);
				}
				catch (ComponentException e)
				{
					throw (InstantiationException) new InstantiationException(e.getMessage()).initCause(e);
				}
			}
		}
		return null;
	}


	/**
	 * Read the lines of an unknown component through its END line.
	 */
	private static void skip(ContentLineReader reader) throws IOException
	{
		int depth = 1;
		String line;
		while (depth > 0 && (line = reader.readContentLine()) != null)
		{
			String upper = line.trim().toUpperCase(Locale.ENGLISH);
			if (upper.startsWith("BEGIN:"))
			{
				depth++;
			}
			else if (upper.startsWith("END:"))
			{
				depth--;
			}
		}
	}
}
