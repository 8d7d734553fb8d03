package org.dmfs.caldav.authenticator;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;

final class UrlTextWatcher implements TextWatcher
{

	final AuthenticatorActivity	activity;


	UrlTextWatcher(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// nothing to do
	}


	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// nothing to do
	}


	@Override
	public final void afterTextChanged(Editable s)
	{
		// update SSL checkbox
		String url = activity.urlField.getText().toString();
		// Prefix checks are case-sensitive; any other text leaves the checkbox as it is.
		if (url.startsWith("https:"))
		{
			activity.sslCheckBox.setChecked(true);
		}
		else if (url.startsWith("http:"))
		{
			activity.sslCheckBox.setChecked(false);
		}

		// clean handler and post the task again, after 100ms if finished, else after 1.5s
		activity.handler.removeCallbacksAndMessages(activity.handler);
		// The handler itself is the token, so only earlier posts with that token are removed. Each
		// keystroke within the delay replaces the pending task instead of queueing another.
		activity.handler.postAtTime(activity.hideMessageTask, activity.handler, SystemClock.uptimeMillis() + (activity.finished ? 100 : 1500));
	}

}
