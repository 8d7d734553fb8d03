/*
 * Names the ids of the views the CardDAV setup screens read and fill, such as the user name,
 * password, URL and SSL fields and the address book list.
 */
package org.dmfs.carddav.lib;

/**
 * These are the view and menu item IDs used by the CardDAV library.
 */
public final class ViewIds
{
	/**
	 * account_name and account_type are view ids, not the fields of an Account.
	 */
	public final static int account_name = R.id.account_name;
	public final static int account_type = R.id.account_type;
	public final static int addressbookList = R.id.addressbookList;
	public final static int description = R.id.description;
	public final static int password = R.id.password;
	public final static int rw = R.id.rw;
	public final static int rw_message = R.id.rw_message;
	public final static int setup_options = R.id.setup_options;
	public final static int sign_up = R.id.sign_up;
	public final static int status = R.id.status;
	public final static int url = R.id.url;
	public final static int url_label = R.id.url_label;
	public final static int use_ssl = R.id.use_ssl;
	public final static int username = R.id.username;
}
