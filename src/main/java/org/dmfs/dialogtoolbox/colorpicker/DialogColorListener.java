/*
 * Links the picker view to a ColorPickerDialog: it forwards the chosen color to the dialog's
 * listener and then dismisses the dialog.
 */
package org.dmfs.dialogtoolbox.colorpicker;

final class DialogColorListener implements ColorSelectionListener
{
	final ColorPickerDialog dialog;

	DialogColorListener(ColorPickerDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onColorSelected(int newColor)
	{
		ColorSelectionListener listener = dialog.listener;
		String title = dialog.title;
		listener.onColorSelected(newColor);
		dialog.dismiss();
	}
}
