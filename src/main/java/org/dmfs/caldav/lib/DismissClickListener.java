/*
 * Handles the neutral button of the short sync-interval warning raised by
 * AccountPreferenceChangeListener; it only dismisses the dialog and never reads the stored
 * listener.
 */
package org.dmfs.caldav.lib;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{

    final AccountPreferenceChangeListener preferenceListener;

    DismissClickListener(AccountPreferenceChangeListener preferenceListener)
    {
        this.preferenceListener = preferenceListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
