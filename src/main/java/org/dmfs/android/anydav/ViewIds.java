/*
 * Names the login layout's view ids and the options menu item id for the combined setup, copied
 * from the library R class.
 */
package org.dmfs.android.anydav;

import org.dmfs.caldav.lib.R;


/**
 * The view ids of the combined setup and its options menu.
 */
public final class ViewIds
{
	public final static int TITLE_VIEW = R.id.login_prompt;
	/**
	 * Help text goes into the view with id description.
	 */
	public final static int HELP_VIEW = R.id.description;
	public final static int URL_LABEL = R.id.url_label;
	public final static int URL_FIELD = R.id.url;
	public final static int SSL_CHECKBOX = R.id.use_ssl;
	public final static int USERNAME_FIELD = R.id.username;
	public final static int PASSWORD_FIELD = R.id.password;
	public final static int SIGNUP_VIEW = R.id.sign_up;
	public final static int OPTIONS_MENU_ITEM = R.id.setup_options;
}
