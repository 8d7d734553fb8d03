package org.dmfs.dav;

import java.util.Locale;

import org.dmfs.util.CodecUtils;

/**
 * Parameter of a Content-Type string that consists of a name and a value, separated by an equals sign. The value can be
 * quoted or not.
 */
public final class ContentTypeParameter
{

	/**
	 * The parameter name, pre-converted to lower case. This should be used for storing content type parameters in a hash map.
	 */
	public final String name;

	/**
	 * The value, unquoted.
	 */
	public final String value;


	/**
	 * Throws on null or on text without "=". " Charset=\"UTF-8\" " gives name "charset" and value
	 * "UTF-8". Spaces around "=" stay in the name and value.
	 */
	public ContentTypeParameter(String parameter)
	{
		if (parameter == null)
		{
			throw new IllegalArgumentException("content-type parameters must not be null");
		}

		parameter = parameter.trim();
		int equals = parameter.indexOf('=');
		if (equals < 0)
		{
			throw new IllegalArgumentException("invalid parameter string (missing equals sign): '" + parameter + "'");
		}

		this.name = parameter.substring(0, equals).toLowerCase(Locale.ENGLISH);
		this.value = CodecUtils.unquote(parameter.substring(equals + 1));
	}


	/**
	 * Returns <code>name</code> + "=\"" + <code>value</code> + "\"".
	 */
	@Override
	public final String toString()
	{
		// The value is always written quoted, whether or not it was quoted on input.
		return name + "=\"" + value + "\"";
	}
}
