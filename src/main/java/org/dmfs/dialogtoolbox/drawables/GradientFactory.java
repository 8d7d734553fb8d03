package org.dmfs.dialogtoolbox.drawables;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Factory helper class to create gradients based on a single color.
 */
public final class GradientFactory
{
	/**
	 * Holds an x and a y radius for each corner, in the order top-left, top-right, bottom-right,
	 * bottom-left. Only the two right-hand corners are rounded, by 5.
	 */
	private static final float[] CORNER_RADII = { 0, 0, 5, 5, 5, 5, 0, 0 };


	/**
	 * Factory method to create a left to right gradient of the RGB components of the supplied color. The alpha value of the supplied color is ignored, the
	 * gradient has three color points with the alpha values 0xFF, 0xB4 and 0x96.
	 * 
	 * @param argb
	 *            The color of the gradient.
	 * @return A drawable which contains the created gradient.
	 */
	public static Drawable createGradient(int argb)
	{
		// For example, 0x80123456 becomes 0x123456, and the three stops are 0xFF123456, 0xB4123456
		// and 0x96123456.
		final int colorEdges = 0x00FFFFFF & argb;
		final int colors[] = { 0xFF000000 | colorEdges, 0xB4000000 | colorEdges, 0x96000000 | colorEdges };

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		gradient.setCornerRadii(CORNER_RADII);

		return gradient;
	}
}
