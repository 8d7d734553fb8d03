/*
 * Keeps one phone number with a numeric type and an optional custom label, and moves it between a
 * vCard TEL or X-MS-TEL property, an optional grouped X-ABLABEL property and the sync side's
 * Positioned elements. The constructor reads number and type from the property, and setLabel can
 * then overwrite the type from the label's text. addChild takes all three values from a sync
 * element and marks the entity changed. writeToCard applies pending changes by replacing the TEL
 * property and by creating, editing or removing the label in the same group. getParameter embeds
 * the number, so isCompatible pairs entries by number, and matches also compares type and custom
 * label.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Set;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.PhoneTypeMapping;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Positioned;
import org.dmfs.util.DecodeException;

/**
 * Represents/Parses the TEL property
 * "TEL:<String>;
 * 
 * 
 */
public class PhoneEntity extends VCardEntity implements Positioned
{
	private String number;

	/**
	 * Type code of the number
	 */
	private int type;

	/**
	 * Custom label of the number
	 */
	private String customType;
	
	/**
	 * The TEL and X-ABLABEL properties currently on the card for this number. writeToCard replaces
	 * the first and edits the second in place.
	 */
	private TextEntity phoneEntity = null;
	private TextEntity labelEntity = null;

	
	public PhoneEntity(Element syncElement) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		super(syncElement);
	}

	/**
	 * Accepts only TEL and X-MS-TEL. When the property's type is 0, its TYPE parameter values are
	 * handed to PhoneTypeMapping to form a custom label instead.
	 */
	public PhoneEntity(PropertyWrapper entity) throws IOException, DecodeException, MissingValueException
	{
	    if (!"TEL".equals(entity.getName()) && !"X-MS-TEL".equals(entity.getName()))
	    {
	        throw new IOException("can not load contact");
	    }
	    
	    TextEntity textEntity = (TextEntity) entity;
	    number = textEntity.getText();
		type = textEntity.getType();
		
		if (type == 0)
		{
			Set<String> types = (Set) textEntity.getParameterValues("TYPE");
			customType = PhoneTypeMapping.getTypeLabel(types);
			Logger.verbose("org.dmfs.vcardadapter.entity.VCardTELEntity", "get custom type " + customType);
		}
		phoneEntity = (TextEntity) entity;
	}

	/**
	 * Copies place, place index and place suffix from the Positioned element into number, type and
	 * customType.
	 */
	@Override
	public final void addChild(Element element)
	{
	    number = ((Positioned) element).getPlace();
	    type = ((Positioned) element).getPlaceIndex();
	    customType = ((Positioned) element).getPlaceSuffix();
	    changed = true;
	}

	/**
	 * Read the type of the number from the label entity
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
		type = PhoneTypeMapping.getPhoneTypeCode(l);

		// When the label text maps to code 0, the text passed through stripWrapper becomes the
		// custom type. For any other code, customType keeps whatever it held before.
		if (type == 0)
		{
			// get custom label
			customType = PhoneTypeMapping.stripWrapper(l);
			Logger.verbose("org.dmfs.vcardadapter.entity.VCardTELEntity", "get custom type from label " + customType);
		}

		// Remembered so that writeToCard reuses this label's group and edits it, rather than
		// adding a second label.
		labelEntity = label;
	}

	/**
	 * Returns true whenever either flag was set, then clears both flags. A pending deletion
	 * removes the TEL and any label. A change removes the old TEL and adds a new one only if
	 * number is non-null, so a null number leaves the card without a TEL.
	 */
	@Override
	public final boolean writeToCard(VCard vCard) throws PropertyException
	{
	    boolean change = false;

	    if (changed || deleted)
	    {
	        if (deleted)
	        {
	            vCard.removeProperty(this.phoneEntity);

	            // There might be a label entity
	            if (labelEntity != null)
	            {
	                vCard.removeProperty(labelEntity);
	            }

	            deleted = false;
	            changed = false;
	            this.phoneEntity = null;
	            change = true;
	        }
	        else
	        {
	            if (changed)
	            {
    	            // remove old entity
    	            if (this.phoneEntity != null)
    	            {
    	                vCard.removeProperty(this.phoneEntity);
    	            }
    
    	            if (number != null)
    	            {
    	                // A null result leaves the TEL ungrouped and removes any existing label
    	                // further down.
    	                String labelString = PhoneTypeMapping.getPhoneTypeLabel(type, customType);
    
    	                // If there is no existing label and the label string is non-null, the
    	                // group is built from the number with every run of non-digits removed: "+1
    	                // (555) 123-4567" gives "itemtel15551234567".
    	                String group = "";
    
    	                // group already exists
    	                if (labelEntity != null && labelString != null)
    	                {
    	                    // Reusing the existing label's group keeps the new TEL tied to that
    	                    // label.
    	                    group = labelEntity.getGroup();
    	                }
    	                
                        // if we have a label we need to add a group
                        if (labelEntity == null && labelString != null)
                        {
                            // group name from the digits of the number
                            group = "itemtel" + number.replaceAll("[^\\d]+", "");
                        }
    	                
    	                
    	                // Add entity
    	                this.phoneEntity = (TextEntity) VCard.newEntity(group, "TEL", number);
    	                
    	                // without a type use the one derived from the custom type
                        this.phoneEntity.setType(type != 0 ? type : PhoneTypeMapping.getVendorTypeCode(customType));
    	                vCard.addProperty(this.phoneEntity);
    
    	                // set label if available
    	                if (labelString != null)
    	                {
    	                    Logger.verbose("org.dmfs.vcardadapter.entity.VCardTELEntity", "Committing label " + labelString);
    	                    if (labelEntity != null)
    	                    {
    	                        // The existing label is edited in place, so it keeps its group and
    	                        // no second X-ABLABEL is added.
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
	            
	            // The flags are cleared even when number was null and nothing new was added.
	            changed = false;
	            change = true;
	        }	        
	    }	    	    
		   
	    return change;
	}

	@Override
	public final String getPlace()
	{
		return number;
	}
	
    @Override
    public final boolean matches(Element anotherEntry)
    {
    	// Besides equal numbers, the type codes and custom labels must agree; two null labels
    	// count as equal.
    	return isCompatible(anotherEntry) && type == ((Positioned) anotherEntry).getPlaceIndex() && TextUtils.equals(customType, ((Positioned) anotherEntry).getPlaceSuffix());
    }
    
    @Override
	public final int getPlaceIndex()
	{
		return type;
	}


    @Override
    public final boolean isCompatible(Element anotherEntry)
    {
        // number of phone matches
    	return Positioned.class.isInstance(anotherEntry) && getParameter().equals(anotherEntry.getParameter());
    }
    
    @Override
	protected final boolean isCompatibleWith(Element property)
	{
		return Positioned.class.isInstance(property);
	}
	
	/**
	 * For example, "5551234" gives "org.dmfs.sync.entities.contacts.SyncPhone:5551234". The number
	 * is used as it stands, so numbers that differ only in formatting are not compatible.
	 */
	@Override
    public final String getParameter()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhone:" + number;
	}
    
	@Override
	public final String getPlaceSuffix()
	{
		return customType;
	}
}
