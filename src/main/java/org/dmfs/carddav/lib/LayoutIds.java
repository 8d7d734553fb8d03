/*
 * Names the layouts of the CardDAV screens: the provider chooser and its items, address book
 * selection and its items, the name query, account deletion and the next steps list.
 */
package org.dmfs.carddav.lib;

/**
 * These are the layout resource IDs used by the CardDAV library.
 */
public final class LayoutIds
{
	public final static int addressbookListItem = R.layout.carddav_addressbook_item;
	/**
	 * authenticator is the generic main layout, not one of the carddav_ layouts.
	 */
	public final static int authenticator = R.layout.main;
	public final static int chooser = R.layout.carddav_chooser;
	public final static int confirmAccountDeletion = R.layout.carddav_confirm_account_deletion;
	public final static int name_query = R.layout.carddav_name_query;
	public final static int nextStepItem = R.layout.carddav_next_step_item;
	public final static int nextStepsActivity = R.layout.carddav_next_steps;
	public final static int providerItem = R.layout.carddav_provider_item;
	public final static int selectAddressbook = R.layout.carddav_select_addressbook;
}
