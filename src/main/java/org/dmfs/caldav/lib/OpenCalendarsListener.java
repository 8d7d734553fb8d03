/*
 * When the preference is tapped, starts EditCalendarsActivity for the editor's account under the
 * "account" extra that its onCreate reads. It uses request code 0 and returns true to mark the
 * click as handled.
 */
package org.dmfs.caldav.lib;

import android.content.Intent;
import android.preference.Preference;

final class OpenCalendarsListener implements Preference.OnPreferenceClickListener
{

    final AccountPreferenceEditor editor;

    OpenCalendarsListener(AccountPreferenceEditor preferenceEditor)
    {
        this.editor = preferenceEditor;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        Intent startCalendarEditor = new Intent(this.editor, EditCalendarsActivity.class);
        startCalendarEditor.putExtra("account", this.editor.account);
        editor.startActivityForResult(startCalendarEditor, 0);

        return true;
    }
}
