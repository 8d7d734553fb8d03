/*
 * Sets the SSL checkbox from the URL field's scheme after each edit; the other two callbacks do
 * nothing.
 */
package org.dmfs.android.anydav;

import android.text.Editable;
import android.text.TextWatcher;


/**
 * Keeps the SSL checkbox in line with the scheme of the URL.
 */
final class UrlFieldWatcher implements TextWatcher
{
	final AuthenticatorActivity activity;


	UrlFieldWatcher(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void afterTextChanged(Editable s)
	{
		String url = activity.urlField.getText().toString();
		// Matching is case-sensitive, so "HTTPS:", a partly typed scheme or no scheme leaves the
		// checkbox as it was.
		if (url.startsWith("https:"))
		{
			activity.sslCheckBox.setChecked(true);
		}
		else if (url.startsWith("http:"))
		{
			activity.sslCheckBox.setChecked(false);
		}
	}


	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}


	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
