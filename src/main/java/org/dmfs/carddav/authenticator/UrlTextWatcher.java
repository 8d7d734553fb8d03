package org.dmfs.carddav.authenticator;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;

/**
* Triggers a server check after the URL was changed
* 
*/
final class UrlTextWatcher implements TextWatcher {

	final AuthenticatorActivity activity;

	UrlTextWatcher(AuthenticatorActivity activity) {
		this.activity = activity;
	}

	/**
	 * Each edit cancels the check pending under the handler token and posts a new one. A pause in
	 * typing therefore triggers one check, after 100 ms if the certificate was accepted, otherwise
	 * after 1500 ms.
	 */
	@Override
	public final void afterTextChanged(Editable s) {
		// set the SSL checkbox according to the scheme of the url
		String url = activity.urlField.getText().toString();
		// A URL without a scheme leaves the checkbox as the user set it.
		if (url.startsWith("https:")) {
			activity.useSslCheckBox.setChecked(true);
		} else if (url.startsWith("http:")) {
			activity.useSslCheckBox.setChecked(false);
		}

		// make sure we don't queue too many requests in the message queue
		activity.handler.removeCallbacksAndMessages(activity.handler);

		// use a shorter delay if the certificate was accepted
		activity.handler.postAtTime(activity.delayedCheck, activity.handler,
			SystemClock.uptimeMillis() + (activity.certificateAccepted ? 100 : 1500));
	}

	/**
	 * Only the final text matters, so this and onTextChanged stay empty.
	 */
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
