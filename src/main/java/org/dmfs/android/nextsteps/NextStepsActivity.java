package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;

import org.dmfs.carddav.lib.DeviceInfoKeys;
import org.dmfs.carddav.lib.LayoutIds;
import org.dmfs.aboutbox.ViewIds;
import org.dmfs.log.Logger;

/**
 * This activity presents the next steps after account creation. It presents all next steps listed in the resources.
 * <p>
 * The following components are involved:
 * <ul>
 * <li> {@link NextStepsActivity} "main" activity that handles the data flow</li>
 * <li> {@link NextStep} one NextStep data object. Informs {@link NextStepsActivity} about the current state of the NextStep.</li>
 * <li>{@link LayoutIds#nextStepItem} a layout for a single {@link NextStep}</li>
 * </ul>
 * 
 * 
 */
public class NextStepsActivity extends Activity
{
	/**
	 * Intent extra to store the title string.
	 */
	private final static String EXTRA_TITLE = "org.dmfs.android.nextsteps.TITLE";

	/**
	 * Intent extra to store the message string.
	 */
	private final static String EXTRA_MESSAGE = "org.dmfs.android.nextsteps.MESSAGE";

	/**
	 * Intent extra to store the account this activity should work on.
	 */
	private final static String EXTRA_ACCOUNT = "org.dmfs.android.nextsteps.ACCOUNT";

	private Account account;


	/**
	 * Start the NextStepsActivity to inform the user about the next steps to configure his account.
	 * 
	 * @param context
	 *            A {@link Context} to be used for the activity.
	 * @param title
	 *            The dialogue title
	 * @param message
	 *            The dialogue text message.
	 * @param account
	 *            The account this activity should be started for.
	 */
	public static void startNextSteps(Context context, String title, String message, Account account)
	{

		// An empty class list in the resources turns the feature off; onCreate repeats this check,
		// so a direct start also closes at once.
		String[] nextSteps = context.getResources().getStringArray(DeviceInfoKeys.nextStepClasses);

		if (nextSteps == null || nextSteps.length == 0)
		{
			// the package doesn't want to start the next steps activity
			return;
		}

		Intent i = new Intent(context, NextStepsActivity.class);

		i.putExtra(EXTRA_TITLE, title);
		i.putExtra(EXTRA_MESSAGE, message);
		i.putExtra(EXTRA_ACCOUNT, account);

		context.startActivity(i);
	}


	/**
	 * Create a {@link NextStep} instance from a class name and a {@link Context}, if possible.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param account
	 *            The account this {@link NextStep} belongs to.
	 * @param stepClass
	 *            The class name of the {@link NextStep} instance.
	 * 
	 * @return An instance of the {@link NextStep} class described by the <code>stepClass</code> parameter or <code>null</code> if no such {@link NextStep} could be instantiated.
	 */
	static NextStep createNextStep(Context context, Account account, String stepClass)
	{
		try
		{
			// The step class needs a public constructor taking (Context, Account), since
			// getConstructor finds only public ones.
			@SuppressWarnings("unchecked")
			Class<NextStep> ownNextStep = (Class<NextStep>) Class.forName(stepClass);
			return ownNextStep.getConstructor(Context.class, Account.class).newInstance(context, account);
		}
		catch (ClassNotFoundException e)
		{
			// Every reflection failure is only logged, and the step is left out by returning null.
			Logger.verbose("NextStepsActivity", "could not instantiate next step class");
		}
		catch (NoSuchMethodException e)
		{
			Logger.verbose("NextStepsActivity", "could not instantiate next step class");
		}
		catch (IllegalArgumentException e)
		{
			Logger.verbose("NextStepsActivity", "could not instantiate next step class");
		}
		catch (InstantiationException e)
		{
			Logger.verbose("NextStepsActivity", "could not instantiate next step class");
		}
		catch (IllegalAccessException e)
		{
			Logger.verbose("NextStepsActivity", "could not instantiate next step class");
		}
		catch (InvocationTargetException e)
		{
			Logger.verbose("NextStepsActivity", "could not instantiate next step class");
		}
		return null;
	}

	/**
	 * Convenience member to access the stepsContainer view of the activity.
	 */
	LinearLayout stepsContainer;


	/**
	 * Called when the user clicks an action button.
	 * 
	 * @param v
	 *            The action button the user pressed.
	 */
	public void onActionButtonClick(View v)
	{
		// Action buttons carry their NextStep as tag; buttons of steps without an intent get no
		// tag and do nothing here.
		Object tag = v.getTag();
		if (tag instanceof NextStep)
		{
			Intent intent = ((NextStep) tag).getIntent();
			if (intent != null)
			{
				startActivity(intent);
			}
		}
	}


	/**
	 * Called when the user clicks the close button.
	 * 
	 * @param v
	 *            The close button.
	 */
	public void onClose(View v)
	{
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		String[] nextSteps = getResources().getStringArray(DeviceInfoKeys.nextStepClasses);

		if (nextSteps == null || nextSteps.length == 0)
		{
			// the package doesn't want to show the next steps activity
			super.onCreate(savedInstanceState);
			// super.onCreate has already run above, as Activity requires it even when the activity
			// finishes at once.
			finish();
			Logger.info("NextStepsActivity", "finished NextSteps");
			return;
		}

		// Window features must be requested before setContentView; this enables the spinner that
		// LoadNextStepsTask switches on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.nextStepsActivity);

		TextView titleView = (TextView) findViewById(android.R.id.title);
		TextView messageView = (TextView) findViewById(android.R.id.message);
		stepsContainer = (LinearLayout) findViewById(ViewIds.stepsContainer);

		Intent extrasIntent = getIntent();

		String title = extrasIntent.getStringExtra(EXTRA_TITLE);
		String message = extrasIntent.getStringExtra(EXTRA_MESSAGE);
		account = (Account) extrasIntent.getParcelableExtra(EXTRA_ACCOUNT);

		titleView.setText(title);
		// The message is HTML, and the link movement method makes its links clickable.
		messageView.setText(Html.fromHtml(message));
		messageView.setMovementMethod(LinkMovementMethod.getInstance());

		Logger.info("NextStepsActivity", "finished NextSteps");
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Steps are reloaded on every resume, so availability is checked again when the user comes
		// back, for example after installing a package.
		new LoadNextStepsTask(this, this, account).execute((Void) null);
	}
}
