/*
 * Posted by the discovery thread when a DavException occurs; on the handler's thread it reports
 * the failure through onUnauthorized.
 */
package org.dmfs.carddav.authenticator;

final class DiscoveryDavErrorRunnable implements Runnable {

	final AddressbookDiscoveryThread discoveryThread;

	DiscoveryDavErrorRunnable(AddressbookDiscoveryThread discoveryThread) {
		this.discoveryThread = discoveryThread;
	}

	@Override
	public final void run() {
		AuthenticatorActivity.onUnauthorized(discoveryThread.activity);
	}
}
