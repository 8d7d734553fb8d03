package org.dmfs.carddav.authenticator;

/**
* Represents an addressbook
* 
*/
final class Addressbook
{
	final SelectAddressbookActivity activity;
	/**
	 * Fixed at construction. The url must be a valid URI, because the adapter calls URI.create on
	 * it.
	 */
	protected final String url;
	protected final String name;


	/**
	 * Creates a new addressbook representation
	 * 
	 * @param url
	 *            The URL of this addressbook
	 * @param name
	 *            The name of this addressbook
	 */
	public Addressbook(SelectAddressbookActivity activity, String url, String name)
	{
		this.activity = activity;
		this.url = url;
		this.name = name;
	}
}
