/*
 * Custom view that draws a hue bar above a 256x256 saturation/value square and reports the color
 * under the finger when it is lifted inside the square. The hue is kept in degrees. updateSatVal
 * repaints the offscreen bitmap for that hue, onDraw copies the bar and the bitmap into fixed
 * rectangles, and onTouchEvent updates the hue, the touch point and selectedColor. All sizes are
 * fixed pixels.
 */
package org.dmfs.dialogtoolbox.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import org.dmfs.dialogtoolbox.DrawableIds;

final class ColorPickerView extends View
{
	private final int[] hueColors;
	private final Bitmap bitmap;
	private final Canvas canvas;
	private final Bitmap hueBarBitmap;

	private float hue = 0;
	private Paint paint;

	private int touchX = 0;
	private int touchY = 0;

	private int[] satValPixels;
	/**
	 * Spans x 10..266 and y 0..45; onDraw and onTouchEvent repeat these numbers, so they must
	 * change together.
	 */
	private static final Rect hueBarRect = new Rect(10, 0, 266, 45);
	/**
	 * 256x256, the same size as the bitmap, so a touch shifted by (10, 50) maps one to one onto a
	 * bitmap pixel.
	 */
	private static final Rect satValRect = new Rect(10, 50, 266, 306);

	private ColorSelectionListener listener;

	private int selectedColor;

	ColorPickerView(Context context, ColorSelectionListener listener, int colorValue)
	{
		super(context);

		// Six ramps of 43 steps each (i = 0, 6, ..., 252) fill exactly 258 entries.
		hueColors = new int[258];
		satValPixels = new int[65536];
		bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		this.listener = listener;

		float[] hsv = new float[3];
		paint = new Paint(1);

		// Only the hue of the start color is kept for painting the square; selectedColor starts as
		// the given color.
		Color.colorToHSV(colorValue, hsv);
		hue = hsv[0];
		updateSatVal();
		selectedColor = colorValue;

		int index = 0;

		// build the colors of the hue bar
		for (float i = 0.0F; i < 256; i += 6)
		{
			hueColors[index++] = Color.rgb(255, 0, (int) i);
		}

		for (float i = 0.0F; i < 256; i += 6)
		{
			hueColors[index++] = Color.rgb(255 - (int) i, 0, 255);
		}

		for (float i = 0.0F; i < 256; i += 6)
		{
			hueColors[index++] = Color.rgb(0, (int) i, 255);
		}

		for (float i = 0.0F; i < 256; i += 6)
		{
			hueColors[index++] = Color.rgb(0, 255, 255 - (int) i);
		}

		for (float i = 0.0F; i < 256; i += 6)
		{
			hueColors[index++] = Color.rgb((int) i, 255, 0);
		}

		for (float i = 0.0F; i < 256; i += 6)
		{
			hueColors[index++] = Color.rgb(255, 255 - (int) i, 0);
		}

		hueBarBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.hueBarImage);
	}

	private void updateSatVal()
	{
		// Maps degrees onto 0..255 and reverses them; e.g. hue 0 gives 255, which the search below
		// finds in the sixth ramp at i = 240, rgb(255, 15, 0).
		int hue = 255 - (int) (this.hue * 255.0F / 360.0F);
		// Opaque red, used if no ramp step matches the index.
		int baseColor = -65536;
		int index = 0;

		// find the base color of the current hue, stop at the first match
		search:
		{
			for (float i = 0.0F; i < 256; i += 6)
			{
				if (index == hue)
				{
					baseColor = Color.rgb(255, 0, (int) i);
					break search;
				}
				else
				{
					index++;
				}
			}

			for (float i = 0.0F; i < 256; i += 6)
			{
				if (index == hue)
				{
					baseColor = Color.rgb(255 - (int) i, 0, 255);
					break search;
				}
				else
				{
					index++;
				}
			}

			for (float i = 0.0F; i < 256; i += 6)
			{
				if (index == hue)
				{
					baseColor = Color.rgb(0, (int) i, 255);
					break search;
				}
				else
				{
					index++;
				}
			}

			for (float i = 0.0F; i < 256; i += 6)
			{
				if (index == hue)
				{
					baseColor = Color.rgb(0, 255, 255 - (int) i);
					break search;
				}
				else
				{
					index++;
				}
			}

			for (float i = 0.0F; i < 256; i += 6)
			{
				if (index == hue)
				{
					baseColor = Color.rgb((int) i, 255, 0);
					break search;
				}
				else
				{
					index++;
				}
			}

			for (float i = 0.0F; i < 256; i += 6)
			{
				if (index == hue)
				{
					baseColor = Color.rgb(255, 255 - (int) i, 0);
					break search;
				}

				index++;
			}
		}

		int[] colors = new int[2];

		// draw the saturation/value field, one vertical gradient per column
		for (int k = 0; k < 256; k++)
		{
			// Column k goes from white at k = 0 to the base color at k = 255 at the top; e.g. a
			// base red channel of 0 gives 255 - 255 * 255 / 255 = 0 in the last column. The
			// gradient then fades each column to opaque black at the bottom.
			colors[0] = Color.rgb(255 - (255 - Color.red(baseColor)) * k / 255, 255 - (255 - Color.green(baseColor)) * k / 255,
				255 - (255 - Color.blue(baseColor)) * k / 255);
			colors[1] = -16777216;
			LinearGradient gradient = new LinearGradient(0.0F, 0.0F, 0.0F, 256.0F, colors, null, Shader.TileMode.REPEAT);

			paint.setShader(gradient);
			canvas.drawLine(k, 0.0F, k, 256.0F, paint);
		}

		// Clears the shader so that later draws with the shared paint use plain colors.
		paint.setShader(null);
	}

	@Override
	protected final void onDraw(Canvas canvas)
	{
		// Marker position in the bar: hue 180 gives 127, drawn at x 137 after the 10-pixel left
		// margin.
		int hueX = (int) (hue * 255.0F / 360.0F);

		canvas.drawBitmap(hueBarBitmap, null, hueBarRect, paint);

		paint.setColor(-16777216);
		paint.setStrokeWidth(3.0F);

		canvas.drawLine(hueX + 10, 0.0F, hueX + 10, 45.0F, paint);
		canvas.drawBitmap(bitmap, null, satValRect, paint);

		// 0 on either axis means no pick yet; real picks lie in the square, which starts at x 10
		// and y 50.
		if (touchX != 0 && touchY != 0)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(-16777216);
			canvas.drawCircle(touchX, touchY, 10.0F, paint);
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Fixed size, 10 pixels beyond the square's right and bottom edges, whatever the parent's
		// measure spec.
		setMeasuredDimension(276, 316);
	}

	@Override
	public final boolean onTouchEvent(android.view.MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		{
			float x = event.getX();
			float y = event.getY();

			// A touch in the bar sets the hue linearly: x 137.5 gives 127.5 * 360 / 255 = 180
			// degrees. The square is repainted only if the hue changed, and selectedColor is read
			// again at the last pick point.
			if (x > 10.0F && x < 266.0F && y > 0.0F && y < 45.0F)
			{
				float previousHue = hue;

				hue = (x - 10.0F) * 360.F / 255.0F;

				if (hue != previousHue)
				{
					updateSatVal();
				}

				int x_m = touchX - 10;
				int y_m = touchY - 50;
				int value = y_m * 256 + x_m;

				// Bounds check on the flattened offset y * 256 + x; before any pick both touch
				// values are 0, the offset is -50 * 256 - 10, and nothing is read.
				if (value >= 0 && value < satValPixels.length)
				{
					selectedColor = bitmap.getPixel(x_m, y_m);
				}

				invalidate();
			}

			// A touch in the square accepts its left and top edges, while the release test below
			// excludes them.
			if (x >= 10.0F && x < 266.0F && y >= 50.0F && y < 306.0F)
			{
				touchX = (int) x;
				touchY = (int) y;

				int x_m = touchX - 10;
				int y_m = touchY - 50;
				int value = y_m * 256 + x_m;

				if (value >= 0 && value < satValPixels.length)
				{
					selectedColor = bitmap.getPixel(x_m, y_m);
					invalidate();
				}
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			float x = event.getX();
			float y = event.getY();

			// Only a release inside the square reports the color; a release in the hue bar reports
			// nothing.
			if (x > 10.0F && x < 266.0F && y > 50.0F && y < 306.0F)
				listener.onColorSelected(selectedColor);
		}

		// Returning true for every event keeps the MOVE and UP events of the gesture coming to
		// this view.
		return true;
	}
}
