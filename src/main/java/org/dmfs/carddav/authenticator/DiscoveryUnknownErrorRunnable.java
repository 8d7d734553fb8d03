package org.dmfs.carddav.authenticator;

/**
 * Posted for any other exception and shown as a failed check.
 */
final class DiscoveryUnknownErrorRunnable implements Runnable {

	final AddressbookDiscoveryThread discoveryThread;

	DiscoveryUnknownErrorRunnable(AddressbookDiscoveryThread discoveryThread) {
		this.discoveryThread = discoveryThread;
	}

	@Override
	public final void run() {
		AuthenticatorActivity.onCheckException(discoveryThread.activity);
	}
}
