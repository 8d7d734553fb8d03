package org.dmfs.dav;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Parsed Content-Type string.
 */
public final class ContentType
{
	private static final Pattern separator = Pattern.compile(";");

	/**
	 * The mime representation of this content-type.
	 */
	public final String mediaType;

	/**
	 * The mime main-type.
	 */
	public final String mainType;

	/**
	 * The mime sub-type.
	 */
	public final String subType;

	private Map parameters;


	/**
	 * Constructs a new {@link ContentType} from the Content-Type string.
	 * 
	 * @param contentType
	 *            The Content-Type string.
	 */
	public ContentType(String contentType)
	{
		if (contentType == null)
		{
			throw new IllegalArgumentException("content types must not be null");
		}

		// "text/vcard; charset=utf-8" gives mediaType "text/vcard", mainType "text", subType
		// "vcard" and parameter "charset" = "utf-8". A limit of 0 drops trailing empty parts, so
		// "text/vcard;" has none.
		String[] parts = separator.split(contentType, 0);
		this.mediaType = parts[0].trim();

		int slash = this.mediaType.indexOf('/');
		// A missing "/" throws, but an empty main or sub type such as "/x" is accepted.
		if (slash < 0)
		{
			throw new IllegalArgumentException("invalid content-type string (missing \"/\" sign): '" + contentType + "'");
		}

		this.mainType = this.mediaType.substring(0, slash);
		this.subType = this.mediaType.substring(slash + 1);

		// process parameters
		for (int length = parts.length, i = 1; i < length; ++i)
		{
			try
			{
				ContentTypeParameter parameter = new ContentTypeParameter(parts[i]);
				// The map stays null when no valid parameter exists; getParameter then returns
				// null.
				if (this.parameters == null)
				{
					parameters = new HashMap();
				}
				// A repeated name keeps the last value.
				parameters.put(parameter.name, parameter);
			}
			catch (IllegalArgumentException e)
			{
				/*
				 * illegal parameter, ignore and continue
				 */
			}
		}
	}


	/**
	 * Returns the {@link ContentTypeParameter} with the name <code>name</code>.
	 * 
	 * @param name
	 *            The name of the parameter to return (not case sensitive).
	 * @return The req. {@link ContentTypeParameter}.
	 */
	public final ContentTypeParameter getParameter(String name)
	{
		// Keys are lower case, so the exact name is tried first, then its lower-cased form.
		return parameters == null ? null : (ContentTypeParameter) parameters.get(name) != null ? (ContentTypeParameter) parameters.get(name) : (ContentTypeParameter) parameters
			.get(name.toLowerCase(Locale.ENGLISH));
	}
}
