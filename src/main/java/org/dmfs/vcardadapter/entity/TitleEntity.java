/*
 * Keeps a contact's title text and moves it between a vCard TITLE property and the sync side's
 * Stamped elements. The constructor reads the text, addChild takes it from a sync element and
 * marks the entity changed, and writeToCard replaces or removes the tracked TITLE property. The
 * title is embedded in getParameter, so compatible entries already share the same title and
 * matches simply delegates to isCompatible.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Stamped;
import org.dmfs.util.DecodeException;

/**
 * Represents/Parses the TITLE property
 * "TITLE:<String>"
 * 
 * 
 */
public class TitleEntity extends VCardEntity implements Stamped
{
	private String title;
	/**
	 * The TITLE property last read or written; it is set to null after deletion.
	 */
	private TextEntity entity = null;
	
	public TitleEntity(Element syncElement) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		super(syncElement);
	}

	/**
	 * Rejects other property names, and a TITLE that is not a TextEntity fails the cast.
	 */
	public TitleEntity(PropertyWrapper entity) throws IOException, DecodeException, MissingValueException
	{
	    if (!"TITLE".equals(entity.getName()))
	    {
	        throw new IOException("can not load contact");
	    }
	    
		title = ((TextEntity) entity).getText();
		this.entity = (TextEntity) entity;
	}

	@Override
	public final void addChild(Element element)
	{
	    title = ((Stamped) element).getStamp();
	    changed = true;
	}

	/**
	 * Returns true whenever changed or deleted was set, and clears both flags. A change removes
	 * the old TITLE and adds a new one only for a non-null title, so a null title clears it from
	 * the card.
	 */
	@Override
	public final boolean writeToCard(VCard vCard) throws PropertyException
	{
	    boolean change = false;
	    if (changed || deleted)
	    {
	        if (deleted)
	        {
	            vCard.removeProperty(this.entity);
	            deleted = false;
	            changed = false;
	            this.entity = null;
	            change = true;
	        }
	        else
	        {
	            if (changed)
	            {
        	        if (this.entity != null)
        	        {
        	            vCard.removeProperty(this.entity);
        	        }
                    if (title != null)
                    {
                        this.entity = (TextEntity) VCard.newEntity("", "TITLE", title);
                        vCard.addProperty(this.entity);
                    }
	            }
	            changed = false;
	            change = true;
	        }	        
	    }
	    
		return change;
	}

	@Override
	public final String getStamp()
	{
		return title;
	}
    
    @Override
    public final boolean matches(Element anotherEntry)
    {
    	return isCompatible(anotherEntry);
    }

	@Override
	public final boolean isCompatible(Element anotherEntry)
	{			
		return anotherEntry instanceof Stamped && getParameter().equals(anotherEntry.getParameter());				
	}

    @Override
	protected final boolean isCompatibleWith(Element property)
	{
		return property instanceof Stamped;
	}
        
	@Override
    public final String getParameter()
	{
    	// The prefix plus the title: "Editor" gives
    	// "org.dmfs.sync.entities.contacts.SyncTitle:Editor", and a null title gives a trailing
    	// "null".
    	return "org.dmfs.sync.entities.contacts.SyncTitle:" + title;
	}
}
