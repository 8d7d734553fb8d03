package org.dmfs.dav.resources;

import android.os.Parcelable;

/**
 * This is the base class for DAV resources.
 */
public abstract class AbstractResource implements Parcelable
{

}
