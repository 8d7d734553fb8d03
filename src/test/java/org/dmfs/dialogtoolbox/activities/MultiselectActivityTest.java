/*
 * Drives the multi-select activity under Robolectric. The activity is started with parallel lists
 * of names, summaries and colours, where each entry's key is its position in those lists, and it
 * shows the rows sorted by name. The tests check rows in the ListView, rename and recolour entries
 * through context menu items and their dialogs, press next and then read the result intent. The
 * result carries the checked keys plus the name and colour lists in key order. A minimum selection
 * count keeps the activity open until enough rows are checked.
 */
package org.dmfs.dialogtoolbox.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.dmfs.caldav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;


@RunWith(HostTestRunner.class)
public class MultiselectActivityTest
{
	/**
	 * Turns every option on; minsel sets how many rows must be checked before next finishes the
	 * activity.
	 */
	private static MultiselectActivity start(int minsel)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiselectActivity.class);
		intent.putStringArrayListExtra("names", new ArrayList<String>(Arrays.asList("b", "c", "a")));
		intent.putStringArrayListExtra("summaries", new ArrayList<String>(Arrays.asList("B", "C", "A")));
		intent.putIntegerArrayListExtra("colors", new ArrayList<Integer>(Arrays.asList(0xff0000ff, 0xff00ff00, 0xffff0000)));
		intent.putExtra("multiselect", true);
		intent.putExtra("allowmodify", true);
		intent.putExtra("editcolor", true);
		intent.putExtra("showcolors", true);
		intent.putExtra("showsummary", true);
		intent.putExtra("minsel", minsel);
		// setup takes the activity through create, start and resume, so its views exist when it is
		// returned.
		return Robolectric.buildActivity(MultiselectActivity.class, intent).setup().get();
	}


	/** The context menu item with the given id, picked on the given row. */
	private static RoboMenuItem menuItem(int id, final int row)
	{
		// The activity reads the picked row from the menu info, so the item returns an
		// AdapterContextMenuInfo whose position and id are both the row; no target view is needed.
		return new RoboMenuItem(id)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		};
	}


	@Test
	public void returnsPickedKeysWithRenameAndColor()
	{
		MultiselectActivity activity = start(1);
		ListView list = (ListView) activity.findViewById(R.id.list);
		// rows are sorted by name: a (key 2), b (key 0), c (key 1)
		list.setItemChecked(0, true);

		// Menu item 2 on row 0 opens the rename dialog for a, key 2.
		activity.onContextItemSelected(menuItem(2, 0));
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("renamed");
		// Accepting the dialog stores the new name; idling the main looper runs any work the click
		// posted before the next step.
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Menu item 3 on row 1 opens the colour picker for b, key 0.
		activity.onContextItemSelected(menuItem(3, 1));
		Dialog picker = ShadowDialog.getLatestDialog();
		View view = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// A press and release at one point inside the picker's view picks a colour, and the picker
		// closes by itself.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 138, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 138, 200, 0));
		assertFalse(picker.isShowing());

		// Next builds the result from the checked rows and the edited lists, then finishes the
		// activity.
		activity.onNextClick(null);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// Only row 0 was checked, so the single key is 2; the names are in key order, with key 2
		// renamed.
		assertEquals(Arrays.asList(2), result.getIntegerArrayListExtra("keys"));
		assertEquals(Arrays.asList("b", "c", "renamed"), result.getStringArrayListExtra("names"));
		ArrayList<Integer> colors = result.getIntegerArrayListExtra("colors");
		// Key 0 got a new colour from the picker, while keys 1 and 2 keep theirs.
		assertNotEquals(0xff0000ff, (int) colors.get(0));
		assertEquals(Arrays.asList(0xff00ff00, 0xffff0000), colors.subList(1, 3));
		assertTrue(result.getBooleanExtra("changed_color_or_name", false));
	}


	@Test
	public void preselectedKeysStayWithTheirNames()
	{
		// Only names and preselected keys are given; key 2 is a, which is shown in row 0.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiselectActivity.class);
		intent.putStringArrayListExtra("names", new ArrayList<String>(Arrays.asList("b", "c", "a")));
		intent.putExtra("multiselect", true);
		intent.putIntegerArrayListExtra("keys", new ArrayList<Integer>(Arrays.asList(2)));
		MultiselectActivity activity = Robolectric.buildActivity(MultiselectActivity.class, intent).setup().get();

		// No row is checked by hand, so the result is exactly the preselected key.
		activity.onNextClick(null);
		assertEquals(Arrays.asList(2), shadowOf(activity).getResultIntent().getIntegerArrayListExtra("keys"));
	}


	@Test
	public void refusesFewerThanMinimum()
	{
		MultiselectActivity activity = start(2);
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Row 1 is b, key 0; a single checked row is below the minimum of two.
		list.setItemChecked(1, true);

		activity.onNextClick(null);
		// The activity stays open after next is refused.
		assertFalse(activity.isFinishing());

		list.setItemChecked(2, true);
		activity.onNextClick(null);
		// Rows 1 and 2 are b and c, so the keys returned are 0 and 1.
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList(0, 1), shadowOf(activity).getResultIntent().getIntegerArrayListExtra("keys"));
	}
}
