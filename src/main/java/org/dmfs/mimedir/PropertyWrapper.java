package org.dmfs.mimedir;

/**
 * Base class for classes that wrap a {@link MimeDirProperty} and delegate to it.
 */
public class PropertyWrapper {
	/**
	 * The wrapped property.
	 */
	protected final MimeDirProperty property;

	/**
	 * Initializes a new Wrapper class using the given object as the property.
	 * 
	 * @param object
	 *            The property to wrap around.
	 */
	public PropertyWrapper(final MimeDirProperty object) {
		// The property is not copied. Changes through the wrapper or the original are seen by
		// both.
		property = object;
	}

	/**
	 * Convenience method which fetches the underlying property's name.
	 */
	public final String getName() {
		return property.getName();
	}

	/**
	 * Convenience method to write the property using a writer.
	 * 
	 * @param writer
	 *            The writer which will write to an OutputStream.
	 */
	public void writeTo(final FoldingWriter writer) {
		property.writeTo(writer);
	}

	/**
	 * Convenience method which fetches the underlying property's group.
	 */
	public final String getGroup() {
		return property.getGroup();
	}

	@Override
	public String toString() {
		// With flag 4 this may normalize the wrapped property's encoding. On error it returns "".
		return property.toString();
	}
}
