/*
 * Handles the negative button of the rename dialog by doing nothing, so the typed name is dropped
 * and the dialog simply closes.
 */
package org.dmfs.caldav.lib;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{

    final EditCalendarsActivity activity;

    CancelClickListener(EditCalendarsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // cancel clicked
    }
}
