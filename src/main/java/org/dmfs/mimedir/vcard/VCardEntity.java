package org.dmfs.mimedir.vcard;

import java.util.Collection;
import java.util.HashSet;

import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.NameMapper;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.util.CodecUtils;

/**
 * Base class for all vcard entities. It implements vcard specific methods and provides some helper functions.
 */
public class VCardEntity extends PropertyWrapper implements NameMapper
{
	/**
	 * This is null for properties without a type mapping. setType, getType and mapName must not be
	 * called on those properties.
	 */
	private TypeMapping typeMapper;


	/**
	 * Create an vcard entity from one {@link MimeDirProperty}.
	 * 
	 * @param prop
	 *            The property to wrap.
	 * @param typeMapper
	 *            A {@link TypeMapping} instance that defines how parameter values are mapped to types and vice versa. May be null for parameter names that don't need this
	 *            mapping.
	 */
	VCardEntity(MimeDirProperty prop, TypeMapping typeMapper)
	{
		// The parameter names are remapped only after the mapper is stored, because mapName reads
		// typeMapper during that call.
		super(prop);
		this.typeMapper = typeMapper;
		if (this.typeMapper != null)
		{
			// if there's a type mapper, map parameter names that are known types to "TYPE"
			property.mapParameterNames(this);
		}
	}

	/**
	 * Return "TYPE" for all parameter names that may contain a type.
	 */
	@Override
	public String mapName(String name)
	{
		// Returning null marks a name as not a type. This method is only reached through the
		// constructor when a mapper exists.
		return typeMapper.isSupported(name) ? "TYPE" : null;
	}

	/**
	 * Set a simple parameter value.
	 * 
	 * NOTE: If you want to set a type parameter use {@link #setType(int)} instead.
	 * 
	 * @param name
	 *            Name of the parameter to set
	 * @param value
	 *            Value to set.
	 * @throws ValueException
	 */
	public final void setParameter(String name, String value) throws ValueException
	{
		property.setParameter(name, value);
	}

	/**
	 * Set the <code>TYPE</code> parameter of the wrapped property to the value represented by the given <code>value</code> parameter. The meaning of this parameter depends
	 * on the {@link TypeMapping} in use. A standard mapping for Internet properties is provides by {@link InternetTypeMapper}.
	 * 
	 * You usually don't need to call this method directly.
	 * 
	 * @param paramValue
	 *            The value of the <code>TYPE</code> parameter.
	 */
	public final void setType(int paramValue)
	{
		try
		{
			// This needs a non-null mapper. A ValueException is printed and swallowed, so the
			// caller gets no signal that TYPE was not set.
			property.putParameterValues("TYPE", typeMapper.toSet(paramValue));
		}
		catch (ValueException e)
		{
			// just print out the stack trace and go on
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value of the parameter with the given name.
	 * 
	 * NOTE: If you want to get the type parameter use {@link #getType()} instead.
	 * 
	 * @param name
	 *            The name of the parameter to get.
	 * @return The value of the parameter
	 */
	public final String getParameter(String name)
	{
		return property.getParameter(name);
	}

	/**
	 * Get the value of the <code>TYPE</code> parameter of the wrapped property. The <code>TYPE</code> parameter may have more than one value, which are collected in a new set. The result is then mapped using the specified {@link TypeMapping} with {@link TypeMapping#toValue(java.util.Set)}.
	 * 
	 * You usually don't use this method directly.
	 * 
	 * TODO: what happens, if more than one TYPE parameter exists?
	 * @return The type value of the property.
	 */
	@SuppressWarnings("unchecked")
	public final int getType()
	{
		// All TYPE values are copied into a new set before mapping, because a mapper may change
		// the set. The cast relies on the mapper returning an Integer, which both mappers shown
		// here do.
		Collection types = property.getParameterValues("TYPE");
		return ((Integer) typeMapper.toValue(types == null ? null : new HashSet<String>(types)));
	}

	/**
	 * Get a collection of values to a specific parameter name. This method is just a shortcut to keep this property independent of the underlying implementation.
	 * 
	 * @param name
	 *            the name of the parameter to get values for.
	 * @return A {@link Collection} containing the values.
	 */
	@SuppressWarnings("unchecked")
	public final Collection getParameterValues(String name)
	{
		return property.getParameterValues(name);
	}

	/**
	 * Get the {@link TypeMapping} used with this property.
	 * 
	 * @return The {@link TypeMapping} in use with this property, or <code>null</code> if there is none.
	 */
	protected final TypeMapping getTypeMapper()
	{
		return typeMapper;
	}
}
