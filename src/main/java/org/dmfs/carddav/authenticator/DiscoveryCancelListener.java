/*
 * When the progress dialog is cancelled, interrupts the thread stored in loginThread and closes
 * the authenticator activity.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class DiscoveryCancelListener implements DialogInterface.OnCancelListener {

	final AuthenticatorActivity activity;

	DiscoveryCancelListener(AuthenticatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no thread stored, cancelling does nothing and the activity stays open.
		if (activity.loginThread != null) {
			activity.loginThread.interrupt();
			// give up when the running check has been interrupted
			activity.finish();
		}

	}

}
