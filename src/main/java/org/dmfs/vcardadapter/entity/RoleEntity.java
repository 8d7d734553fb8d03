/*
 * Keeps a contact's role text and moves it between a vCard ROLE property and the sync side's
 * Mailed elements. The constructor reads the text, addChild takes it from a sync element and marks
 * the entity changed, and writeToCard replaces or removes the tracked ROLE property. The role text
 * is part of getParameter, so compatible entries already have equal roles and matches needs no
 * further check.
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
import org.dmfs.g.property.values.Mailed;
import org.dmfs.util.DecodeException;

/**
 * Represents/Parses the ROLE property
 * "ROLE:<String>"
 * 
 * 
 */
public class RoleEntity extends VCardEntity implements Mailed
{
	private String role;
	/**
	 * The ROLE property last read or written; it is set to null after deletion.
	 */
	private TextEntity entity = null;
	
	public RoleEntity(Element syncElement) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		super(syncElement);
	}

	/**
	 * Rejects other property names, and a ROLE that is not a TextEntity fails the cast.
	 */
	public RoleEntity(PropertyWrapper entity) throws IOException, DecodeException, MissingValueException
	{
	    if (!"ROLE".equals(entity.getName()))
	    {
	        throw new IOException("can not load contact");
	    }
	    
		role = ((TextEntity) entity).getText();
		this.entity = (TextEntity) entity;
	}

	@Override
	public final void addChild(Element element)
	{
	    role = ((Mailed) element).getMailbox();
	    changed = true;
	}

	/**
	 * Returns true whenever changed or deleted was set, and clears both flags. A change removes
	 * the old ROLE and adds a new one only for a non-null role, so a null role clears it from the
	 * card.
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
                    if (role != null)
                    {
                        this.entity = (TextEntity) VCard.newEntity("", "ROLE", role);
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
	public final String getMailbox()
	{
		return role;
	}
    
    @Override
    public final boolean matches(Element anotherEntry)
    {
    	return isCompatible(anotherEntry);
    }

	@Override
	public final boolean isCompatible(Element anotherEntry)
	{			
		return anotherEntry instanceof Mailed && getParameter().equals(anotherEntry.getParameter());				
	}

    @Override
	protected final boolean isCompatibleWith(Element property)
	{
		return property instanceof Mailed;
	}
        
	@Override
    public final String getParameter()
	{
    	// The prefix plus the role text: the role "Lead" gives
    	// "org.dmfs.sync.entities.contacts.SyncOrganization:Lead", and a null role gives a
    	// trailing "null".
    	return "org.dmfs.sync.entities.contacts.SyncOrganization:" + role;
	}
}
