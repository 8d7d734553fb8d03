/*
 * Posted to the activity's handler by OAuthAddressbookThread when address books were found, so
 * that chooseAddressBook runs on the handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class OAuthAddressbookFoundRunnable implements Runnable
{
	final OAuthAddressbookThread thread;


	OAuthAddressbookFoundRunnable(OAuthAddressbookThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		thread.activity.chooseAddressBook();
	}
}
