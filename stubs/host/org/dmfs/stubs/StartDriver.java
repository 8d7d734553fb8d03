package org.dmfs.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;


/**
 * The start driver: runs one manifest component of the program under Robolectric, the host, and does the host's part only. It registers the
 * stand-ins of stubs/, builds the component from an Intent the way Android does, lets it run, prints what it shows (texts, dialogs, toasts,
 * notifications, started intents) and saves a PNG of an activity's window under target/. Not a test.
 * <p>
 * Arguments: the component's class name, then <code>key=value</code> intent extras (strings), <code>key:TYPE=value</code> typed extras (TYPE
 * one of <code>int</code>, <code>long</code>, <code>bool</code>, <code>strings</code> and <code>ints</code> with values split at commas,
 * <code>account</code>: an account of the app's type with that name, added if missing, with the user data of the
 * <code>userdata.KEY=value</code> arguments), <code>action=...</code>, <code>data=...</code>, <code>addaccount=AUTHTOKENTYPE</code> (the
 * intent that the authenticator's addAccount returns, as the account manager gets it, started on the named setup activity),
 * <code>wait=SECONDS</code> (how long to let background work run, default 3). A sync adapter service given an account gets a sync for the
 * authority of its sync-adapter xml, started as Android's sync manager starts it.
 */
public final class StartDriver
{

	public static void main(String[] args)
	{
		List<String> all = new ArrayList<String>();
		for (String arg : args)
		{
			for (String part : arg.trim().split("\\s+"))
			{
				if (part.length() > 0)
				{
					all.add(part);
				}
			}
		}
		// the run happens in Robolectric's sandbox class loader, so the arguments travel as a property
		System.setProperty("start.args", String.join("\n", all));
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println("FAILED: " + failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(HostTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run
	{
		@Test
		public void start() throws Exception
		{
			String[] sArgs = System.getProperty("start.args").split("\n");
			ProviderStandIn.register();
			ICloudStandIn.start();
			Context context = RuntimeEnvironment.getApplication();
			Class<?> cls = Class.forName(sArgs[0]);
			Intent intent = new Intent().setComponent(new ComponentName(context, cls));
			long wait = 3000;
			Account account = null;
			Bundle userData = new Bundle();
			for (int i = 1; i < sArgs.length; ++i)
			{
				String[] kv = sArgs[i].split("=", 2);
				String value = kv.length > 1 ? kv[1] : "";
				String[] kt = kv[0].split(":", 2);
				if ("action".equals(kv[0]))
				{
					intent.setAction(kv[1]);
				}
				else if ("data".equals(kv[0]))
				{
					intent.setData(Uri.parse(kv[1]));
				}
				else if ("wait".equals(kv[0]))
				{
					wait = Long.parseLong(kv[1]) * 1000;
				}
				else if ("addaccount".equals(kv[0]))
				{
					intent.fillIn((Intent) SystemAccountManager.call((authenticator, response) -> authenticator.addAccount(response,
						AuthenticatorHelper.getAccountType(context), value, null, new Bundle())).getParcelable(AccountManager.KEY_INTENT), 0);
				}
				else if (kv[0].startsWith("userdata."))
				{
					userData.putString(kv[0].substring(9), value);
				}
				else if (kt.length == 1)
				{
					intent.putExtra(kv[0], value);
				}
				else
				{
					switch (kt[1])
					{
						case "account":
							intent.putExtra(kt[0], account = new Account(value, AuthenticatorHelper.getAccountType(context)));
							break;
						case "int":
							intent.putExtra(kt[0], Integer.parseInt(value));
							break;
						case "long":
							intent.putExtra(kt[0], Long.parseLong(value));
							break;
						case "bool":
							intent.putExtra(kt[0], Boolean.parseBoolean(value));
							break;
						case "strings":
							intent.putStringArrayListExtra(kt[0], new ArrayList<String>(Arrays.asList(value.split(","))));
							break;
						case "ints":
							intent.putIntegerArrayListExtra(kt[0], Arrays.stream(value.split(",")).map(Integer::valueOf).collect(Collectors
								.toCollection(ArrayList::new)));
							break;
						default:
							throw new IllegalArgumentException("unknown type of " + sArgs[i]);
					}
				}
			}
			if (account != null && AccountManager.get(context).addAccountExplicitly(account, null, userData))
			{
				System.out.println("added account " + account.name + " " + userData);
			}
			System.out.println("starting " + intent);

			Activity activity = null;
			if (Activity.class.isAssignableFrom(cls))
			{
				activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
			}
			else if (Service.class.isAssignableFrom(cls))
			{
				Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
				IBinder binder = service.onBind(intent);
				System.out.println("bound: " + binder);
				SyncAdapterType type = ProviderStandIn.syncAdapterType(context, context.getPackageManager().getServiceInfo(intent.getComponent(),
					PackageManager.GET_META_DATA));
				if (type != null && account != null)
				{
					String authority = type.authority;
					System.out.println("starting sync of " + authority + " for " + account);
					// the sync manager calls the adapter from the system's uid, which the adapter checks
					ShadowBinder.setCallingUid(Process.SYSTEM_UID);
					ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub()
					{
						@Override
						public void sendHeartbeat()
						{
						}


						@Override
						public void onFinished(SyncResult result)
						{
							System.out.println("sync finished: " + result);
						}
					}, authority, account, new Bundle());
					ShadowBinder.reset();
				}
				service.onStartCommand(intent, 0, 1);
			}
			else if (BroadcastReceiver.class.isAssignableFrom(cls))
			{
				((BroadcastReceiver) cls.getDeclaredConstructor().newInstance()).onReceive(context, intent);
			}
			for (long end = System.currentTimeMillis() + wait; System.currentTimeMillis() < end;)
			{
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			ShadowLooper.idleMainLooper();

			if (activity != null)
			{
				System.out.println("activity " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : "") + ", title: "
					+ activity.getTitle());
				printTexts(activity.getWindow().getDecorView(), "  ");
				saveWindow(activity.getWindow().getDecorView(), new File("target", cls.getName() + ".png"));
			}
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				if (dialog.isShowing())
				{
					System.out.println("dialog:");
					printTexts(dialog.getWindow().getDecorView(), "  ");
					saveWindow(dialog.getWindow().getDecorView(), new File("target", cls.getName() + "-dialog.png"));
				}
			}
			if (ShadowToast.getLatestToast() != null)
			{
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(nm).getAllNotifications())
			{
				Intent tap = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
				System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + (tap == null ? "" : ", opens " + tap + " " + tap.getExtras()));
			}
			ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
			for (Intent started; (started = app.getNextStartedActivity()) != null;)
			{
				System.out.println("started activity: " + started + " " + started.getExtras());
			}
			for (Intent started; (started = app.getNextStartedService()) != null;)
			{
				System.out.println("started service: " + started);
			}
		}


		private static void printTexts(View view, String indent)
		{
			if (view.getVisibility() != View.VISIBLE)
			{
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			{
				System.out.println(indent + ((TextView) view).getText());
			}
			if (view instanceof WebView)
			{
				System.out.println(indent + "web page " + ((WebView) view).getUrl());
			}
			if (view instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); ++i)
				{
					printTexts(group.getChildAt(i), indent);
				}
			}
		}


		private static void saveWindow(View root, File file) throws Exception
		{
			int width = root.getWidth() > 0 ? root.getWidth() : 480;
			int height = root.getHeight() > 0 ? root.getHeight() : 800;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + file);
		}
	}
}
