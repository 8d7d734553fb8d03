package org.dmfs.mimedir;

/**
 * Generic name mapping interface.
 */
public interface NameMapper {

	/**
	 * Maps a name.
	 * 
	 * @param name
	 *            The identifier.
	 * @return The mapped name.
	 */
	public String mapName(String name);

}
