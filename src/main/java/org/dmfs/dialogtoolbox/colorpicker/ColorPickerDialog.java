/*
 * Dialog that hosts a ColorPickerView. The constructor stores the caller's listener, title and
 * start color. onCreate builds the view with a DialogColorListener, so a pick reaches the caller's
 * listener and then closes the dialog.
 */
package org.dmfs.dialogtoolbox.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public final class ColorPickerDialog extends Dialog
{
	private int pickerMode;
	private int initialColor;
	ColorSelectionListener listener;
	String title;

	public ColorPickerDialog(Context context, ColorSelectionListener listener, String title, int initialColor)
	{
		super(context);

		this.listener = listener;
		this.title = title;
		this.initialColor = initialColor;
		pickerMode = 0;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The view reports to this wrapper instead of to the caller, so the dialog can dismiss
		// itself after forwarding.
		ColorSelectionListener listener = new DialogColorListener(this);
		Context context = getContext();
		int colorValue = this.initialColor;
		int pMode = this.pickerMode;
		ColorPickerView view = new ColorPickerView(context, listener, colorValue);

		setContentView(view);
		setTitle(title);
	}
}
