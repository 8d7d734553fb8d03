/*
 * Keeps a contact's phonetic middle name and moves it between a vCard X-PHONETIC-MIDDLE-NAME
 * property and the sync side's Phoned elements. The reading constructor and addChild fill the
 * name, and addChild also marks the entity changed. writeToCard replaces or removes the tracked
 * property, but only while SyncAdapter.syncPhoneticNames is on. The parameter is a fixed string,
 * so isCompatible accepts any Phoned element with that same parameter, and matches then compares
 * the names.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Phoned;
import org.dmfs.util.DecodeException;

/**
 * Represents/Parses the X-PHONETIC-MIDDLE-NAME property
 * "X-PHONETIC-MIDDLE-NAME:<String>"
 */
public class PhoneticMiddleNameEntity extends VCardEntity implements Phoned
{
	private String middleName;
	/**
	 * The property last read or written; it is replaced on a change and set to null once removed.
	 */
	private TextEntity entity = null;

	public PhoneticMiddleNameEntity(Element syncElement) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		super(syncElement);
	}

	public PhoneticMiddleNameEntity(PropertyWrapper entity) throws IOException, DecodeException, MissingValueException
	{	
	    if (!"X-PHONETIC-MIDDLE-NAME".equals(entity.getName()))
	    {
	        throw new IOException("can not load contact");
	    }
	    
	    
		middleName = ((TextEntity) entity).getText();
		this.entity = (TextEntity) entity;

		Logger.verbose("org.dmfs.vcardadapter.entity.VCardPHONETICMIDDLENAMEEntity", "Create VCardEntity PHONETIC_MIDDLE_NAME from entry " + middleName);
	}

	@Override
	public final void addChild(Element element)
	{
	    middleName = ((Phoned) element).getPhone();
	    changed = true;
	}

	@Override
	public final boolean writeToCard(VCard vCard) throws PropertyException
	{
	    boolean changes = false;
	    // With the switch off, nothing is written and the flags stay set, so the pending change is
	    // applied by the first call after the switch is turned on.
	    if (!SyncAdapter.syncPhoneticNames)
	    {
	        return changes;
	    }
	    else if (changed || deleted)
	    {
	        // An empty or null name is handled like a deletion, so clearing the name removes the
	        // property instead of writing an empty one.
	        if (deleted || TextUtils.isEmpty(middleName))
	        {
	            vCard.removeProperty(this.entity);
	            deleted = false;
	            changed = false;
	            this.entity = null;
	            changes = true;
	        }
	        else
	        {
	            // Removes the old property before adding the new one, so the card never holds two
	            // copies of it.
	            if (changed)
	            {
                    if (this.entity != null)
                    {
                        // remove old entity
                        vCard.removeProperty(this.entity);
                    }
                    
                    if (middleName != null)
                    {
                        this.entity = (TextEntity) VCard.newEntity("", "X-PHONETIC-MIDDLE-NAME", middleName);
                        vCard.addProperty(this.entity);
                    }
	            }
	            // Reached for every non-deleted pending change with a non-empty name; the flags
	            // are cleared and true is returned.
	            changed = false;
	            changes = true;
	        }            
	    }
		
		return changes;
	}

	@Override
	public final String getPhone()
	{
		return middleName;
	}

    @Override
    public final boolean matches(Element anotherEntry)
    {
    	// Names are compared with TextUtils.equals, so two null names match.
    	return isCompatible(anotherEntry) && TextUtils.equals(middleName, ((Phoned) anotherEntry).getPhone());
    }
    
    @Override
    public final boolean isCompatible(Element anotherEntry)
    {
    	// The parameter holds no value, so compatibility depends only on the element type and this
    	// constant.
    	return anotherEntry instanceof Phoned && "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName".equals(anotherEntry.getParameter());
    }
    
    @Override
	protected final boolean isCompatibleWith(Element property)
	{
		return property instanceof Phoned;
	}

    @Override
    public final String getParameter()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName";
	}
}
