/*
 * Posted when discovery found at least one addressbook; on the handler's thread it lets the
 * activity offer them through chooseAddressBook.
 */
package org.dmfs.carddav.authenticator;

final class ShowAddressbooksRunnable implements Runnable {

	final AddressbookDiscoveryThread discoveryThread;

	ShowAddressbooksRunnable(AddressbookDiscoveryThread discoveryThread) {
		this.discoveryThread = discoveryThread;
	}

	@Override
	public final void run() {
		// choose an addressbook
		discoveryThread.activity.chooseAddressBook();
	}
}
