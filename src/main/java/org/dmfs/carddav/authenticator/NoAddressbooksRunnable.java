/*
 * Posted when discovery yields a null or empty addressbook map; it reports this like a failed
 * check through onCheckFailed on the handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class NoAddressbooksRunnable implements Runnable {

	final AddressbookDiscoveryThread discoveryThread;

	NoAddressbooksRunnable(AddressbookDiscoveryThread discoveryThread) {
		this.discoveryThread = discoveryThread;
	}

	@Override
	public final void run() {
		AuthenticatorActivity.onCheckFailed(discoveryThread.activity);
	}
}
