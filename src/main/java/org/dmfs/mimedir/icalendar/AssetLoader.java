package org.dmfs.mimedir.icalendar;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.ContentLineReader;

/**
 * Utility to help access assets and create components from asset sources.
 */
public final class AssetLoader
{
	/**
	 * Stays null until init is called. Before that, both lookups end in the catch blocks and
	 * return null or false.
	 */
	private static AssetManager assets = null;


	/**
	 * Returns null on any failure: no init, a missing asset, or a parse error.
	 */
	public static Component loadComponent(String path)
	{
		// fail silently
		Component result = null;
		InputStream in = null;

		try
		{
			in = assets.open(path);

			result = ComponentFactory.createComponent(new ContentLineReader(in, "UTF-8", 0), 16);
		}
		catch (Exception e)
		{
			// we simply don't care
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					// we simply don't care
				}
			}
		}

		return result;
	}


	public static void init(Context context)
	{
		assets = context.getResources().getAssets();
	}


	/**
	 * Opens and immediately closes the asset. Any exception reports false.
	 */
	public static boolean assetExists(String path)
	{
		boolean result = false;

		try
		{
			InputStream in = assets.open(path);
			in.close();
			result = true;
		}
		catch (Exception e)
		{
			// fail quietly
		}

		return result;
	}

}
