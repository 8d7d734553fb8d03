/*
 * Keeps a contact photo as raw bytes or a URI, plus an optional clipping rect, and moves it
 * between a vCard PHOTO property and the sync side's Encoded elements. Reading a PhotoEntity or
 * receiving a child element fills the fields and recomputes photoHash. writeToCard then replaces
 * the tracked PHOTO property when the inherited changed or deleted flag is set. The hash feeds
 * getParameter, so isCompatible pairs photos by content, or by URI when there are no bytes, while
 * matches also requires an equal clipping rect.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.PhotoEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Encoded;
import org.dmfs.util.DecodeException;
import org.dmfs.util.CodecUtils;

/**
 * Represents/Parses the photo of a contact
 * 
 * 
 */
public class ContactPhotoEntity extends VCardEntity implements Encoded
{
	/**
	 * URI of the photo
	 */
	private String photoUrl;
	
	
	
    /**
     * hash of the photo data (or the URI if there is no data), used to identify the photo
     */
    private String photoHash;
	
	
	
    /**
     * photo content as byte array
     */
    private byte[] photoData;
	
	/**
	 * The PHOTO property this object last read or wrote. writeToCard removes it before adding a
	 * replacement and sets it to null on deletion.
	 */
	private PhotoEntity photoEntity = null;
	
    /**
     * Clipping rect
     */
    private String clipRect;

	
	
	
	/**
	 * Extracts the clipping rect from the X-ABCROP-RECTANGLE parameter
	 */    
    private final static Pattern clipRectPattern = Pattern.compile("ABClipRect_1&(\\d+)&(\\d+)&(\\d+)&(\\d+)&.*");
    
    
    
    
	public ContactPhotoEntity(Element e) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		super(e);
	}

	
	
	
	/**
	 * Rejects any property not named PHOTO, then casts it to PhotoEntity, so a PHOTO held in
	 * another wrapper type fails with a ClassCastException.
	 */
	public ContactPhotoEntity(PropertyWrapper entity) throws IOException, DecodeException, MissingValueException
	{		
        if (!"PHOTO".equals(entity.getName()))
        {
            throw new IOException("can not load contact photo");
        }
        
		PhotoEntity ce = (PhotoEntity) entity;
		
		photoData =  ce.getBinary();
		photoUrl =  ce.getUri();
		
        // extract clipping rect
        String clip = ce.getParameter("X-ABCROP-RECTANGLE");
        // Reset first, so a missing or non-matching parameter leaves no clipping rect.
        clipRect = null;
        if (clip != null)
        {
            Matcher m = clipRectPattern.matcher(clip);
            if (m.matches())
            {
                // The four captured numbers are joined with colons:
                // "ABClipRect_1&10&20&300&400&xyz" gives "10:20:300:400", and anything after the
                // fourth number is dropped.
                clipRect = m.group(1) + ":" + m.group(2) + ":" + m.group(3) + ":" + m.group(4);
                Logger.verbose("org.dmfs.vcardadapter.entity.VCardPHOTOEntity", "clipping:" + clipRect);                
            }
        }
		
		// Bytes take priority: the hash is their MD5 digest rendered by CodecUtils.toHexJoined
		// with an empty separator. The URI stands in only when there are no bytes, so with neither
		// the hash is null and getParameter ends in "null".
		if (photoData != null)
		{
			photoHash = CodecUtils.toHexJoined("", CodecUtils.digest("MD5", photoData));
		}
		else
		{
			photoHash = photoUrl;
			Logger.verbose("org.dmfs.vcardadapter.entity.VCardPHOTOEntity", "image source " + photoHash);
		}
		
		photoEntity = ce;
	}

	/**
	 * Maps the Encoded element onto the fields: data to photoData, the mime type slot to photoUrl
	 * and the encoding slot to clipRect. It then recomputes the hash the same way as the reading
	 * constructor and marks the entity changed.
	 */
	@Override
	public final void addChild(Element element)
	{
	    photoData = ((Encoded) element).getData();
	    photoUrl = ((Encoded) element).getMimeType();
	    clipRect = ((Encoded) element).getEncoding();
	    
	    if (photoData != null)
		{
			photoHash = CodecUtils.toHexJoined("", CodecUtils.digest("MD5", photoData));
		}
		else
		{
			photoHash = photoUrl;
		}
	    	    
	    changed = true;
	}

	/**
	 * Returns true whenever either flag was set, and clears both flags afterwards, so a second
	 * call with no new change returns false and leaves the card alone. Deletion wins over a
	 * pending change.
	 */
	@Override
	public final boolean writeToCard(VCard vCard) throws PropertyException 
	{
	    boolean changes = false;
	    if (changed || deleted)
	    {
	        if (deleted)
	        {
	            vCard.removeProperty(this.photoEntity);
	            deleted = false;
	            changed = false;
	            photoEntity = null;
	            changes = true;
	        }
	        else
	        {
	            if (changed)
        	    {
        	        if (photoEntity != null)
        	        {
        	            vCard.removeProperty(photoEntity);
        	        }
        	        
        	        if (photoData != null)
        	        {
        	            // The new PHOTO is built from the bytes when there are any; the URI is
        	            // used only when photoData is null.
        	            photoEntity = (PhotoEntity) VCard.newEntity("", "PHOTO", photoData);	                
        	        }
        	        else
        	        {
        	            photoEntity = (PhotoEntity) VCard.newEntity("", "PHOTO", photoUrl);
        	        }
                    vCard.addProperty(photoEntity);
        	    }
	            changed = false;
	            changes = true;
	        }	        
	    }
	    	    
	    return changes;
	}

	

	
	
	
    @Override
    public final boolean matches(Element anotherEntry)
    {
    	// Compatible photos must also carry the same clipping rect; TextUtils.equals treats two
    	// nulls as equal.
    	return isCompatible(anotherEntry) && TextUtils.equals(clipRect, ((Encoded) anotherEntry).getEncoding());
    }
    
	
	
	
	@Override
	public final byte[] getData()
	{
		return photoData;
	}

	
	
	
	@Override
	public final String getMimeType()
	{
		return photoUrl;
	}

    
	
	
    /**
     * Compares the full parameter strings, so another element is compatible only if its own
     * parameter embeds the same hash.
     */
    @Override
    public final boolean isCompatible(Element anotherEntry)
    {
        // use hash of photo as parameter
    	return Encoded.class.isInstance(anotherEntry) && getParameter().equals(anotherEntry.getParameter());
    }

    @Override
	protected final boolean isCompatibleWith(Element property)
	{
		return Encoded.class.isInstance(property);
	}

	/**
	 * For example, a hash of "ab12" yields "org.dmfs.sync.entities.contacts.SyncPhoto:ab12".
	 */
	@Override
	public final String getParameter()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoto:" + photoHash;
	}
	
	@Override
	public final String getEncoding()
	{
		return clipRect;
	}
}
