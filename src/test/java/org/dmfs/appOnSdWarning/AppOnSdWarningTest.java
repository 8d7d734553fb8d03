/*
 * Checks the warning about the app living on external storage. Nothing is posted while the app is
 * on internal storage, and one notification appears once the package flags say external storage.
 * That notification's intent opens AppOnSdWarning, and after the user ticks the box not to be
 * warned again, nothing is posted even though the flag is still set.
 */
package org.dmfs.appOnSdWarning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.dmfs.caldav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.CheckBox;
import android.widget.TextView;


@RunWith(HostTestRunner.class)
public class AppOnSdWarningTest
{
	@Test
	public void warnsWhileOnExternalStorageUntilDismissed()
	{
		Application context = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager nm = shadowOf(manager);

		AppOnSdWarning.showWarningIfNeeded(context);
		assertEquals(0, nm.size());

		// Sets FLAG_EXTERNAL_STORAGE in place on the package info Robolectric keeps for this app,
		// so the flag stays set for the rest of the test.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		AppOnSdWarning.showWarningIfNeeded(context);
		assertEquals(1, nm.size());

		// Robolectric keeps the intent the notification's PendingIntent wraps, so the warning
		// screen can be opened exactly as a tap would open it.
		Intent intent = shadowOf(nm.getAllNotifications().get(0).contentIntent).getSavedIntent();
		AppOnSdWarning warning = Robolectric.buildActivity(AppOnSdWarning.class, intent).setup().get();
		assertTrue(((TextView) warning.findViewById(R.id.message)).getText().toString().contains("SD card"));
		((CheckBox) warning.findViewById(R.id.doNotShowAgain)).setChecked(true);
		warning.ok(null);
		assertTrue(warning.isFinishing());

		// Clears the earlier notification so that the count below shows only what the third call
		// posts; with the flag still set, zero means the dismissal was remembered.
		manager.cancelAll();
		AppOnSdWarning.showWarningIfNeeded(context);
		assertEquals(0, nm.size());
	}
}
