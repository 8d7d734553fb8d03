package org.dmfs.dialogtoolbox;

/**
 * Drawable resource ids.
 */
public final class DrawableIds
{
	/**
	 * Image stretched into the hue bar area of the color picker view.
	 */
	public static final int hueBarImage = 2130837516;
}
