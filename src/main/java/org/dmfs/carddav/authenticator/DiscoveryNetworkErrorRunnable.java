package org.dmfs.carddav.authenticator;

/**
 * Posted for ClientProtocolException and shown as a failed check.
 */
final class DiscoveryNetworkErrorRunnable implements Runnable {

	final AddressbookDiscoveryThread discoveryThread;

	DiscoveryNetworkErrorRunnable(AddressbookDiscoveryThread discoveryThread) {
		this.discoveryThread = discoveryThread;
	}

	@Override
	public final void run() {
		AuthenticatorActivity.onCheckException(discoveryThread.activity);
	}
}
