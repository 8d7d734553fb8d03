/*
 * Keeps one URL with a type code and an optional custom label, and moves it between a vCard URL
 * property, an optional grouped X-ABLABEL property and the sync side's Ordered elements. The
 * constructor reads URL and type, and setLabel can overwrite the type from the label text.
 * addChild copies text, index and label from a sync element and marks the entity changed.
 * writeToCard replaces the URL property and creates, edits or removes the label in the same group.
 * getParameter embeds the URL, so compatibility pairs entries by URL, and matches also compares
 * type and custom label.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.UrlTypeMapping;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Ordered;
import org.dmfs.util.DecodeException;

/**
 * Represents/Parses the URL property
 * "URL:<String>;
 * 
 * 
 */
public class UrlEntity extends VCardEntity implements Ordered
{
	private String url;

	private int type;

	private String customType;
	
	/**
	 * The URL and X-ABLABEL properties on the card. The label is kept across rewrites so its group
	 * can be reused.
	 */
	private TextEntity urlEntity = null;
	private TextEntity labelEntity = null;

	
	public UrlEntity(Element syncElement) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		super(syncElement);
	}

	/**
	 * customType stays null here; only setLabel or addChild set it.
	 */
	public UrlEntity(PropertyWrapper entity) throws IOException, DecodeException, MissingValueException
	{
	    if (!"URL".equals(entity.getName()))
	    {
	        throw new IOException("can not load url");
	    }
	    
	    TextEntity textEntity = (TextEntity) entity;
	    url = textEntity.getText();
		type = textEntity.getType();
		urlEntity = (TextEntity) entity;
	}

	/**
	 * Copies order text, order index and order label from the Ordered element into url, type and
	 * customType.
	 */
	@Override
	public final void addChild(Element element)
	{
	    url = ((Ordered) element).getOrderText();
	    type = ((Ordered) element).getOrderIndex();
	    customType = ((Ordered) element).getOrderLabel();
	    changed = true;
	}

	/**
	 * 
	 * @param label
	 *            The label entity
	 */
	@Override
	public final void setLabel(TextEntity label) throws DecodeException, MissingValueException
	{
		// get label
		String l = label.getText();

		// get type
		type = UrlTypeMapping.getUrlKindCode(l);

		// When the label text maps to code 0, the text after stripWrapper becomes the custom type;
		// for any other code, customType keeps its previous value.
		if (type == 0)
		{
			// get custom label
			customType = UrlTypeMapping.stripWrapper(l);
			Logger.verbose("org.dmfs.vcardadapter.entity.VCardURLEntity", "get custom type from label " + customType);
		}

		// Kept so that writeToCard reuses its group and edits it in place.
		labelEntity = label;
	}

	/**
	 * Returns true whenever either flag was set, and clears both flags. Deletion removes the URL
	 * and any label. A change removes the old URL and adds a new one only for a non-null url.
	 */
	@Override
	public final boolean writeToCard(VCard vCard) throws PropertyException
	{
	    boolean changes = false;
	    
	    if (changed || deleted)
	    {
	        if (deleted)
	        {
	            vCard.removeProperty(urlEntity);

	            // There might be a label entity
	            if (labelEntity != null)
	                vCard.removeProperty(labelEntity);

	            deleted = false;
	            changed = false;
	            urlEntity = null;
	            changes = true;
	        }
    	    else
    	    {
	            if (changed)
	            {
        	        // remove old entity
        	        if (urlEntity != null)
        	            vCard.removeProperty(urlEntity);
        
        	        if (url != null)
        	        {
        	            // A null label string leaves the URL ungrouped and removes any old label
        	            // further down.
        	            String labelString = UrlTypeMapping.getUrlKindLabel(type, customType);
        
        	            // Without an existing label, the group is the URL with each run of
        	            // non-alphanumerics removed: "x y-z" gives "itemurlxyz".
        	            String group = "";
        
        	            // group already exists
        	            if (labelEntity != null && labelString != null)
        	                group = labelEntity.getGroup();
        
        	            // if we have a label we need to add a group
        	            if (labelEntity == null && labelString != null)
        	                group = "itemurl" + url.replaceAll("[^a-zA-Z0-9]+", "");
        
        	            // Add entity
        	            urlEntity = (TextEntity) VCard.newEntity(group, "URL", url);
        	            // The type is passed through as it stands, including 0, with no fallback
        	            // code.
        	            urlEntity.setType(type);
        	            vCard.addProperty(urlEntity);
        
        	            // set label if available
        	            if (labelString != null)
        	            {
        	                Logger.verbose("org.dmfs.vcardadapter.entity.VCardURLEntity", "Committing label " + labelString);
        	                if (labelEntity != null)
        	                {
        	                    // Edited in place, so the label keeps its group.
        	                    labelEntity.setText(labelString);
        	                }
        	                else
        	                {
        	                    labelEntity = (TextEntity) VCard.newEntity(group, "X-ABLABEL", labelString);
        	                    vCard.addProperty(labelEntity);
        	                }
        	            }
        	            else
        	            {
        	                // remove the old label
        	                if (labelEntity != null)
        	                {
        	                    vCard.removeProperty(labelEntity);
        	                    labelEntity = null;
        	                }
        	            }
        	        }
	            }
	            // The flags are cleared even when url was null and nothing new was added.
	            changed = false;
	            changes = true;
    	    }
	    }   
		return changes;
	}

	@Override
	public final String getOrderText()
	{
		return url;
	}
    
    @Override
    public final boolean matches(Element anotherEntry)
    {
    	// Requires equal URLs through the parameter, equal type codes and equal custom labels; two
    	// null labels count as equal.
    	return isCompatible(anotherEntry) && type == ((Ordered) anotherEntry).getOrderIndex() && TextUtils.equals(customType, ((Ordered) anotherEntry).getOrderLabel());
    }
    
	@Override
	public final int getOrderIndex()
	{
		return type;
	}


    @Override
    public final boolean isCompatible(Element anotherEntry)
    {
    	return Ordered.class.isInstance(anotherEntry) && getParameter().equals(anotherEntry.getParameter());
    }
    
    @Override
    protected final boolean isCompatibleWith(Element property)
	{
		return Ordered.class.isInstance(property);
	}
	
	@Override
    public final String getParameter()
	{
		// The URL follows the prefix directly: "x" gives
		// "org.dmfs.sync.entities.contacts.SyncUrlx".
		return "org.dmfs.sync.entities.contacts.SyncUrl" + url;
	}
    
	@Override
	public final String getOrderLabel()
	{
		return customType;
	}
}
