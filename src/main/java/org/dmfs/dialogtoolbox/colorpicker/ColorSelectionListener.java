/*
 * Callback that receives the picked color as a packed ARGB int.
 */
package org.dmfs.dialogtoolbox.colorpicker;

public interface ColorSelectionListener
{
	void onColorSelected(int newColor);
}
