package org.dmfs.mimedir.vcard;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.util.FlagUtils;

/**
 * A vCard component. It contains mappings for the supported properties.
 * <p/>
 * In order to use this class make sure to call the public static function register once during your application setup.
 */
public class VCard extends Component
{
	/**
	 * Mapping of the property name to the corresponding {@link VCardEntity} class. For more information see {@link PropertySpec}.
	 */
	private final static Map<String, PropertySpec> propertyDefinitions = new HashMap<String, PropertySpec>();

	/**
	 * A {@link TypeMapping} for standard Internet propertys like e-mail addresses.
	 */
	private final static TypeMapping internetTypeMapper = new InternetTypeMapper();

	/**
	 * A {@link TypeMapping} for standard IM properties like "X-AIM".
	 */
	private final static TypeMapping imTypeMapper = new ImTypeMapping();

	/**
	 * A {@link TypeMapping} for telephone numbers.
	 */
	private final static TypeMapping telTypeMapper = new PhoneTypeMapping();

	/**
	 * A {@link TypeMapping} for URLs.
	 */
	private final static TypeMapping urlTypeMapper = new UrlTypeMapping();

	/**
	 * A {@link TypeMapping} for address properties.
	 */
	private final static TypeMapping addressTypeMapper = new AddressTypeMapper();
	
	/**
	 * A {@link TypeMapping} for X-ABRELATEDNAMES properties
	 */
	private final static TypeMapping relatedNamesTypeMapper = new RelationTypeMapping();

	/**
	 * Each definition is keyed by its exact property name. A second definition with the same name
	 * would replace the first, so every name is listed only once.
	 */
	static
	{
		addPropertyDefinition(new PropertySpec(TextEntity.class, "EMAIL", internetTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "FN", 1));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "PRODID", 0));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "NICKNAME"));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "NOTE"));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "ROLE"));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "TEL", telTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "TITLE"));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "UID"));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "REV"));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "URL", urlTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "VERSION", 1));

		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-AIM", imTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-JABBER", imTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-ICQ", imTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-MSN", imTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-SKYPE", imTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-SKYPE-USERNAME", imTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-TWITTER", imTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-QQ", imTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-YAHOO", imTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-GROUPWISE", imTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-GADUGADU", imTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "IMPP", imTypeMapper));

		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-PHONETIC-FIRST-NAME"));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-PHONETIC-MIDDLE-NAME"));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-PHONETIC-LAST-NAME"));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "KIND", 0));

		addPropertyDefinition(new PropertySpec(TextEntity.class, "MEMBER"));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-MS-TEL"));
		
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-ABSHOWAS", 0));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-ABLABEL"));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-ABRELATEDNAMES", relatedNamesTypeMapper));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-ADDRESSBOOKSERVER-KIND", 0));
		addPropertyDefinition(new PropertySpec(TextEntity.class, "X-ADDRESSBOOKSERVER-MEMBER"));

		addPropertyDefinition(new PropertySpec(StructuredTextEntity.class, "N", 1));
		addPropertyDefinition(new PropertySpec(StructuredTextEntity.class, "ADR", addressTypeMapper));
		addPropertyDefinition(new PropertySpec(StructuredTextEntity.class, "ORG"));

		addPropertyDefinition(new PropertySpec(TextListEntity.class, "CATEGORIES"));

		addPropertyDefinition(new PropertySpec(DateEntity.class, "BDAY", 0));
		addPropertyDefinition(new PropertySpec(DateEntity.class, "X-ANNIVERSARY", 0));

		addPropertyDefinition(new PropertySpec(PhotoEntity.class, "PHOTO"));
	}

	/**
	 * The boundary of this vcard.
	 */
	private String boundary;

	/**
	 * Create a new empty vCard. This includes default vCard/product information.
	 */
	public VCard(Integer flags) throws PropertyException
	{
		super(flags);
		// VERSION and PRODID are added at construction. The reader constructor does not add them,
		// so write() adds them if they are still missing.
		addProperty(newEntity("", "VERSION", "3.0"));
		addProperty(newEntity("", "PRODID", "-//dmfs.org//mimedir.vcard//EN"));
	}

	/**
	 * Create a vCard from the given {@link ContentLineReader}, reading the remaining data from the stream.
	 * 
	 * @param reader
	 *            the {@link ContentLineReader} to read from
	 * @param flags
	 *            flags of the new vCard
	 */
	public VCard(ContentLineReader reader, Integer flags) throws IOException
	{
		super(reader, flags);
	}

	/**
	 * Create a new property based on a property name.
	 * 
	 * @see PropertySpec
	 * 
	 * @param group
	 *            The group this property will belong to.
	 * @param name
	 *            The name of the property
	 * @param value
	 *            The value of the new property
	 * @return The newly created property.
	 * @throws PropertyException
	 *             If the corresponding property is unknown, or the constructor of the corresponding implementation clas throws an {@link Exception}.
	 */
	public static VCardEntity newEntity(String group, String name, Object value) throws PropertyException
	{
		PropertySpec c = findPropertyDefinition(name);
		try
		{
			// The constructor is looked up by the exact runtime class of value, so that class must
			// match the declared parameter type exactly. For example, N needs a String[] and the
			// text properties need a String. A mismatch or subclass fails with
			// NoSuchMethodException and becomes a PropertyException. A null value throws
			// NullPointerException here before any lookup.
			return (VCardEntity) c.valueClass.getConstructor(new Class[] { String.class, String.class, TypeMapping.class, value.getClass() }).newInstance(group, name,
				c.typeMapper, value);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			// initCause keeps the reflective failure attached. The cast is needed because
			// initCause returns Throwable.
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
	}

	/**
	 * Helper function to add one new property definition.
	 */
	private static void addPropertyDefinition(PropertySpec pc)
	{
		// Keyed by paramName, which is case-sensitive, so "email" and "EMAIL" are different keys.
		propertyDefinitions.put(pc.paramName, pc);
	}

	/**
	 * Register the {@link VCard} class with the {@link ComponentFactory}.
	 */
	public static void register()
	{
		ComponentFactory.register("VCARD", VCard.class);
	}

	/**
	 * Find a property definition and return it.
	 * 
	 * @param paramName
	 *            The name of the property to get
	 * @return A {@link PropertySpec} describing the property
	 * @throws PropertyException
	 *             when there's no such property
	 */
	private static PropertySpec findPropertyDefinition(String paramName) throws PropertyException
	{
		// Unknown names throw instead of returning null, so callers never receive a null spec.
		PropertySpec result = propertyDefinitions.get(paramName);
		if (result == null)
		{
			throw new PropertyException("\"" + paramName + "\" not applicable for current profile");
		}
		return result;
	}

	@Override
	final protected Class findComponentClass(String name) throws PropertyException
	{
		// An unknown name surfaces as PropertyException, not as a null class.
		return findPropertyDefinition(name).valueClass;
	}

	@Override
	public final ArrayList toLines(ArrayList result)
	{
		// The parent's lines are wrapped in BEGIN/END in place, so the caller's list gets three
		// groups of entries appended.
		result.add("BEGIN:VCARD");
		super.toLines(result);
		result.add("END:VCARD");
		return result;
	}

	/**
	 * Create a property from a {@link MimeDirProperty}.
	 */
	@Override
	final protected PropertyWrapper createProperty(MimeDirProperty prop) throws PropertyException
	{
		String paramName = prop.getName();
		PropertySpec c;
		try
		{
			c = findPropertyDefinition(paramName);
		}
		catch (PropertyException e)
		{
			// if flag 16 is set, unknown properties get wrapped in a plain PropertyWrapper
			if (FlagUtils.hasFlags(flags, 16))
			{
				return new PropertyWrapper(prop);
			}
			// Without flag 16, an unknown property aborts creation of this property.
			throw e;
		}
		try
		{
			// Entity classes must declare a public (MimeDirProperty, TypeMapping) constructor.
			// Here the reflective cause is only printed, not attached to the thrown exception.
			return (VCardEntity) c.valueClass.getConstructor(new Class[] { MimeDirProperty.class, TypeMapping.class }).newInstance(prop, c.typeMapper);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + paramName + "\"");
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + paramName + "\"");
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + paramName + "\"");
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + paramName + "\"");
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + paramName + "\"");
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + paramName + "\"");
		}
	}

	@Override
	public final void write(FoldingWriter writer)
	{
		try
		{
			// Missing VERSION, PRODID, FN and N are added to this vCard itself, so they remain
			// after write() returns. Each property is added only when none of that name exists, so
			// repeated writes add no duplicates.
			if (getPropertiesNamed("VERSION").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing VERSION");
				addProperty(newEntity("", "VERSION", "3.0"));
			}
			if (getPropertiesNamed("PRODID").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing PRODID");
				addProperty(newEntity("", "PRODID", "-//dmfs.org//mimedir.vcard//EN"));
			}
			if (getPropertiesNamed("FN").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing FN");
				addProperty(newEntity("", "FN", ""));
			}
			if (getPropertiesNamed("N").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing N");
				// N is a StructuredTextEntity, so newEntity needs a String[] here. A plain String
				// would not find the constructor.
				addProperty(newEntity("", "N", new String[] { "" }));
			}
		}
		catch (PropertyException e)
		{
			// A failed default is only printed, and the vCard is still written without it.
			e.printStackTrace();
		}

		// BEGIN/END are written even when adding the defaults failed.
		writer.writeLine("BEGIN:VCARD");
		super.write(writer);
		writer.writeLine("END:VCARD");
	}

	/**
	 * vcards do not allow sub-components
	 */
	@Override
	public final void addSubComponent(Component component) throws ComponentException
	{
		// This always throws, so a vCard can never hold sub-components.
		throw new ComponentException("vcard does not allow components");
	}

	@Override
	public final String getName()
	{
		// This returns a MIME type string, not the "VCARD" name used in register().
		return "text/vcard; charset=utf-8";
	}

	public final String getBoundary()
	{
		// This is null until setBoundary is called. Nothing else in this class assigns it.
		return boundary;
	}

	/**
	 * Set the boundary of this vcard.
	 * 
	 * @param boundary
	 */
	public final void setBoundary(String boundary)
	{
		this.boundary = boundary;
	}
}
