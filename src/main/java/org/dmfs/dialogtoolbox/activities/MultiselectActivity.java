/*
 * Activity that shows a list of named items from its starting Intent and returns the ones the user
 * picked, in single- or multi-select mode. onCreate reads the extras, or the saved state after a
 * restart, builds one SelectionItem per name with its index, sorts the rows by name and sets up
 * tap, long-press or context-menu handling. Because sorting moves rows, keys come in and go out as
 * original indices, and rowOfKey maps a key to its current row. finishWithResult packs the picked
 * key or keys, plus the names and colors lists when editing is enabled, into a RESULT_OK Intent.
 */
package org.dmfs.dialogtoolbox.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.dmfs.dialogtoolbox.DialogToolboxIds;
import org.dmfs.dialogtoolbox.DialogToolboxStrings;
import org.dmfs.dialogtoolbox.LayoutIds;
import org.dmfs.dialogtoolbox.colorpicker.ColorPickerDialog;

import java.util.ArrayList;

public class MultiselectActivity extends Activity
{
	static final int checkedItemLayoutRes = LayoutIds.checkedItemLayout;
	static final int itemLayoutRes = LayoutIds.listItemLayout;

	/**
	 * Set in onCreate when a next button label is given; it makes single-select lists use
	 * CHOICE_MODE_SINGLE and is passed to the adapter.
	 */
	boolean hasNext = false;
	private boolean multiselect;
	private int minSelection;
	/**
	 * For single select this holds a row in the sorted list, not a key; -1 means no row is chosen.
	 */
	int selectedKey;
	boolean allowModify = false;
	boolean editColor = false;
	boolean changedColorOrName = false;
	private ArrayList names;
	private ArrayList summaries;
	private ArrayList colors;
	/**
	 * Filled once in onCreate with one item per name; the adapter sorts these rows in place.
	 */
	private final ArrayList items = new ArrayList();

	private ListView listView;
	SelectionItemAdapter adapter;
	AdapterView.OnItemClickListener itemClickListener = new MultiselectItemClickListener(this);
	boolean showColors;
	AdapterView.OnItemLongClickListener itemLongClickListener = new MultiselectItemLongClickListener(this);

	/**
	 * Prefills an EditText with the row's current name; RenameClickListener gets both the item and
	 * the field so it can apply the edit on OK.
	 */
	final void showRenameDialog(final int pos)
	{
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		SelectionItem item = (SelectionItem) adapter.getItem(pos);

		dialog.setTitle(getString(DialogToolboxStrings.renameTitle));

		EditText text = new EditText(this);
		text.setText(item.getName());
		dialog.setView(text);
		dialog.setPositiveButton(android.R.string.ok, new RenameClickListener(this, item, text));
		dialog.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
		dialog.show();
	}

	/**
	 * Called after an item was renamed or got a new color; the result tells the caller about it.
	 */
	final void updateSavedPrefs()
	{
		changedColorOrName = true;
	}

	/**
	 * Linear search over the adapter's current, sorted order; e.g. names [b, a] sort to rows [a,
	 * b], so key 0 maps to row 1. Returns -1 when no item has that key.
	 */
	private int rowOfKey(int key)
	{
		for (int row = 0, count = adapter.getCount(); row < count; row++)
		{
			if (((SelectionItem) adapter.getItem(row)).position == key)
				return row;
		}
		return -1;
	}

	/**
	 * In multi-select mode the position argument is not used; the checked rows decide the result.
	 */
	final void finishWithResult(int position)
	{
		Intent result = new Intent();

        if (multiselect)
        {
            ArrayList keys = new ArrayList();
            // Checked positions are adapter rows, so each one is mapped back through the adapter
            // to its item's key.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            int count = items.size();

            // The minimum is enforced only when the list can meet it: minsel 3 with 2 items lets
            // any choice through, while with 5 items a pick of 2 returns without finishing.
            for (int i = 0; i < count; i++)
            {
                if (checked.get(i))
                {
                    keys.add((((SelectionItem) adapter.getItem(i)).position));
                }
            }

            // not enough items selected
            if (keys.size() < minSelection && minSelection <= count)
                return;

            result.putIntegerArrayListExtra("keys", keys);
        }
        else
        {
            // position is a row here, so the returned key is the item's original index, not the
            // row.
            result.putExtra("key", ((SelectionItem) adapter.getItem(position)).position);
        }

        // These are the same list objects given to every SelectionItem in onCreate, returned as
        // they stand.
        if (allowModify)
            result.putStringArrayListExtra("names", names);

        if (editColor)
            result.putIntegerArrayListExtra("colors", colors);

        result.putExtra("changed_color_or_name", changedColorOrName);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Cancels with an empty Intent, so no keys, names or colors go back to the caller.
     */
    public void onBackClick(View v)
    {
        Intent result = new Intent();

        setResult(RESULT_CANCELED, result);
        finish();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        AdapterView.AdapterContextMenuInfo adapterMenuInfo =
            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = adapterMenuInfo.position;

        // Id 2 opens the rename dialog and id 3 opens the color picker on the row's current value;
        // any other id returns false so the menu event is passed on.
        switch (item.getItemId())
        {
        default:
            break;
        case 2:
            showRenameDialog(position);
            handled = true;
            break;
        case 3:
        {
            SelectionItem selectionItem = (SelectionItem) adapter.getItem(position);
            SelectionCallbackImpl selectionImpl =
                new SelectionCallbackImpl(this, selectionItem);
            String colorTitle = getString(DialogToolboxStrings.colorTitle);

            new ColorPickerDialog(this, selectionImpl, colorTitle,
                selectionItem.getValue()).show();
            handled = true;
            break;
        }
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.multiselectLayout);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");

        if (!TextUtils.isEmpty(title))
            setTitle(title);

        this.showColors = intent.getBooleanExtra("showcolors", false);
        this.multiselect = intent.getBooleanExtra("multiselect", false);

        String back = intent.getStringExtra("back");

        if (!TextUtils.isEmpty(back))
        {
            Button backButton =
                (Button) findViewById(DialogToolboxIds.backButton);
            backButton.setVisibility(View.VISIBLE);
            backButton.setText(back);
        }

        String next = intent.getStringExtra("next");

        if (!TextUtils.isEmpty(next))
        {
            Button nextButton =
                (Button) findViewById(DialogToolboxIds.nextButton);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(next);
            hasNext = true;
        }

        // After a restart the three lists come from the saved state, so renames and color changes
        // made before it are kept; the other extras are read from the Intent again.
        this.names = savedInstanceState != null ? savedInstanceState.getStringArrayList("names") : intent.getStringArrayListExtra("names");
        this.summaries = savedInstanceState != null ? savedInstanceState.getStringArrayList("summaries") : intent.getStringArrayListExtra("summaries");
        this.colors = savedInstanceState != null ? savedInstanceState.getIntegerArrayList("colors") : intent.getIntegerArrayListExtra("colors");

        int i = 0;

        for (int count = names.size(); i < count; i++)
        {
            // Each item gets its index i together with the shared lists, so a key is an index into
            // names.
            items.add(new SelectionItem(this, i, names, summaries, colors));
        }

        this.listView = (ListView) findViewById(DialogToolboxIds.list);
        this.adapter = new SelectionItemAdapter(this, this, items,
            intent.getBooleanExtra("showsummary", false),
            (multiselect || hasNext));
        listView.setAdapter(adapter);
        // Sorting after setAdapter reorders the rows; this is why keys and rows differ and
        // rowOfKey is needed.
        adapter.sort(new ItemNameComparator(this));

        // Multi-select uses checkable rows and no tap listener; single select reacts to taps and
        // shows a highlighted choice only when a next button exists.
        if (multiselect)
        {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        }
        else
        {
            listView.setChoiceMode(hasNext ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
            listView.setOnItemClickListener(this.itemClickListener);
        }

        this.allowModify = intent.getBooleanExtra("allowmodify", false);
        this.editColor = intent.getBooleanExtra("editcolor", false);

        // The sum is above 1 only when both flags are set; then a context menu offers both
        // actions, otherwise a long press triggers the one enabled action.
        if (((this.allowModify ? 1 : 0) + (this.editColor ? 1 : 0)) > 1)
        {
            listView.setOnCreateContextMenuListener(new MultiselectContextMenuListener(this));
        }
        else if (intent.getBooleanExtra("allowmodify", false))
        {
            listView.setLongClickable(true);
            listView.setOnItemLongClickListener(this.itemLongClickListener);
            this.allowModify = true;
        }
        else if (intent.getBooleanExtra("editcolor", false))
        {
            listView.setLongClickable(true);
            listView.setOnItemLongClickListener(this.itemLongClickListener);
            this.allowModify = true;
        }

        // The initial checks come from the Intent's keys even after a restart; keys with no
        // matching row are skipped.
        if (multiselect)
        {
            ArrayList<Integer> keys =
                intent.getIntegerArrayListExtra("keys");

            if (keys != null)
            {
                for (Integer key : keys)
                {
                    // Pre-checks the row of the item whose original index is the key.
                    int row = rowOfKey(key);
                    if (row >= 0)
                        listView.setItemChecked(row, true);
                }
            }
        }
        else
        {
            // A saved key is already a row, while the Intent key is an original index and is
            // converted; a key with no match gives -1, which onNextClick ignores.
            this.selectedKey = savedInstanceState != null ? savedInstanceState.getInt("key") : rowOfKey(intent.getIntExtra("key", -1));
        }

        this.minSelection = intent.getIntExtra("minsel", 0);

        // When minsel is at least the item count, or select_all is set, every row starts checked
        // and row 0 becomes the single-select choice; e.g. minsel 0 with an empty list also lands
        // here.
        if ((minSelection >= items.size()) || intent.getBooleanExtra("select_all",
            false))
        {
            this.selectedKey = 0;

            int n = 0;

            for (i = items.size(); n < i; n++)
            {
                listView.setItemChecked(n, true);
            }
        }
    }

    /**
     * Single select does nothing until a row is chosen; in multi-select the argument 0 is ignored
     * and the checked rows decide.
     */
    public void onNextClick(View v)
    {
        if (!multiselect && selectedKey >= 0)
        {
            finishWithResult(selectedKey);
        }
        else if (multiselect)
        {
            finishWithResult(0);
        }
    }

    /**
     * Saves the lists and the chosen row so that onCreate restores them instead of reading them
     * from the Intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("names", names);
        outState.putStringArrayList("summaries", summaries);
        outState.putInt("key", selectedKey);
        outState.putIntegerArrayList("colors", colors);
    }
}
