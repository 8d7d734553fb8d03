/*
 * Builds the list of next-step rows for NextStepsActivity off the UI thread. onPreExecute clears
 * the container and shows progress. doInBackground turns each configured class name into a step
 * through NextStepsActivity.createNextStep and keeps only those whose isAvailable returns true.
 * onPostExecute then inflates one row per step. The activity is held only weakly and is fetched
 * again at each stage, so a null result or a vanished activity ends the work without touching any
 * views.
 */
package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.carddav.lib.DeviceInfoKeys;
import org.dmfs.carddav.lib.LayoutIds;
import org.dmfs.aboutbox.ViewIds;

final class LoadNextStepsTask extends AsyncTask<Void, Integer, List<NextStep>>
{
	/**
	 * A weak reference to the {@link NextStepsActivity} this task belongs to.
	 */
	private final WeakReference<NextStepsActivity> activityRef;
	private final Account account;


	public LoadNextStepsTask(NextStepsActivity container, NextStepsActivity activity, Account account)
	{
		super();
		this.activityRef = new WeakReference<NextStepsActivity>(activity);
		this.account = account;
	}


	@Override
	protected final List<NextStep> doInBackground(Void... params)
	{
		NextStepsActivity startActivity = activityRef.get();
		if (startActivity == null)
		{
			// bail out
			return null;
		}
		String[] nextSteps = startActivity.getResources().getStringArray(DeviceInfoKeys.nextStepClasses);
		// Drops the strong reference so the activity can be collected while steps are being
		// instantiated; each loop pass fetches it again.
		startActivity = null;

		List<NextStep> actions = new ArrayList<NextStep>();

		for (String nextStepClassName : nextSteps)
		{
			NextStepsActivity currentActivity = activityRef.get();
			if (currentActivity == null)
			{
				// bail out
				return null;
			}
			NextStep nextStep = NextStepsActivity.createNextStep(currentActivity, account, nextStepClassName);
			if (nextStep != null && nextStep.isAvailable())
			{
				actions.add(nextStep);
			}
		}
		return actions;
	}


	@Override
	protected final void onPostExecute(List<NextStep> result)
	{
		NextStepsActivity currentActivity = activityRef.get();
		if (result == null || currentActivity == null)
		{
			// nothing to do
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(currentActivity);
		for (NextStep nextStep : result)
		{

			View view = inflater.inflate(LayoutIds.nextStepItem, null);
			TextView title = (TextView) view.findViewById(android.R.id.text1);
			title.setText(nextStep.getTitle());

			TextView text = (TextView) view.findViewById(android.R.id.text2);
			text.setText(Html.fromHtml(nextStep.getMessage()));
			text.setMovementMethod(LinkMovementMethod.getInstance());

			Button button = (Button) view.findViewById(android.R.id.button1);
			View vdiv1 = view.findViewById(ViewIds.divider);

			// Steps without an intent get no button, and the divider becomes INVISIBLE rather than
			// GONE, so it still takes up its space.
			if (nextStep.getIntent() == null)
			{
				button.setVisibility(View.GONE);
				if (vdiv1 != null)
				{
					vdiv1.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				// The tag lets NextStepsActivity.onActionButtonClick read the step back from the
				// clicked button and start its intent.
				button.setTag(nextStep);
				button.setText(nextStep.getButtonText());
			}
			currentActivity.stepsContainer.addView(view);
		}
		currentActivity.setProgressBarIndeterminateVisibility(false);
	}


	@Override
	protected final void onPreExecute()
	{
		NextStepsActivity currentActivity = activityRef.get();
		if (currentActivity != null)
		{
			currentActivity.setProgressBarIndeterminateVisibility(true);
			// The task runs on every onResume, so old rows are removed first to keep each step
			// from showing twice.
			currentActivity.stepsContainer.removeAllViews();
		}
	}
}
