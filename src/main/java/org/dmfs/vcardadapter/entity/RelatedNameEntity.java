/*
 * Keeps one related name with a relation type code and an optional custom label, and moves it
 * between a vCard X-ABRELATEDNAMES property, an optional grouped X-ABLABEL property and the sync
 * side's Referenced elements. The constructor reads name and type, and setLabel can overwrite the
 * type from the label text. addChild copies all three values from a sync element and marks the
 * entity changed. writeToCard does nothing while SyncAdapter.syncRelations is off; otherwise it
 * replaces the property and creates, edits or removes the label that shares its group.
 * getParameter embeds the name, so compatibility pairs entries by name, and matches also compares
 * type and custom label.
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
import org.dmfs.mimedir.vcard.RelationTypeMapping;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Referenced;
import org.dmfs.util.DecodeException;

/**
 * Represents/Parses the X-ABRELATEDNAMES property
 * "X-ABRELATEDNAMES:<String>"
 * 
 * 
 */
public class RelatedNameEntity extends VCardEntity implements Referenced
{
	private String name;
	private int type;
	private String customType;
	/**
	 * The name property and its X-ABLABEL on the card. The label is kept across rewrites and
	 * edited in place.
	 */
	private TextEntity entity = null;
	private TextEntity labelEntity = null;

	public RelatedNameEntity(Element syncElement) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		super(syncElement);
	}

	/**
	 * Rejects any other property name. For type 0, the custom label is taken from
	 * RelationTypeMapping.getEmptyValue.
	 */
	public RelatedNameEntity(PropertyWrapper entity) throws IOException, DecodeException, MissingValueException
	{    
	    if (!"X-ABRELATEDNAMES".equals(entity.getName()))
	    {
	        throw new IOException("can not load contact");
	    }
	    
		TextEntity textEntity = (TextEntity) entity;
		name = textEntity.getText();
		
		type = textEntity.getType();
		
		// get custom name if possible
		if (type == 0)
		{
			textEntity.getParameterValues("TYPE");
			customType = RelationTypeMapping.getEmptyValue();
			Logger.verbose("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity", "get custom type " + customType);
		}
		this.entity = (TextEntity) entity;

		Logger.verbose("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity", "Create VCardentity Relation from entry " + name + " type " + type);
	}

	/**
	 * Copies reference, reference index and reference label from the Referenced element into name,
	 * type and customType.
	 */
	@Override
	public final void addChild(Element element)
	{
	    name = ((Referenced) element).getReference();
	    type = ((Referenced) element).getReferenceIndex();
	    customType = ((Referenced) element).getReferenceLabel();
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
		this.type = RelationTypeMapping.getRelationCode(l);

		// When the label text maps to code 0, the text after stripWrapper becomes the custom type;
		// for any other code, customType is left as it was.
		if (this.type == 0)
		{
			// get custom label
			this.customType = RelationTypeMapping.stripWrapper(l);
			Logger.verbose("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity", "get custom type from label " + this.customType);
		}

		// Kept so that writeToCard reuses its group and rewrites it, rather than adding another
		// label.
		this.labelEntity = label;
	}

	/**
	 * While relations sync is off, it returns false and keeps the pending flags. Otherwise it
	 * returns true whenever a flag was set and clears both flags. Deletion removes the property
	 * and any label.
	 */
	@Override
	public final boolean writeToCard(VCard vCard) throws PropertyException
	{	    
	    boolean changes = false;
	    if (!SyncAdapter.syncRelations)
	    {
	        return changes;
	    }
	    else if (changed || deleted)
	    {
	        if (deleted)
	        {
	            vCard.removeProperty(this.entity);

	            // There might be a label entity
	            if (this.labelEntity != null)
	            {
	                vCard.removeProperty(this.labelEntity);
	            }

	            deleted = false;
	            changed = false;
	            this.entity = null;
	            changes = true;
	        }
	        else
	        {
	            if (changed)
	            {
        	        // remove old entity
        	        if (this.entity != null)
        	        {
        	            vCard.removeProperty(this.entity);
        	        }
    
        	        if (this.name != null)
        	        {
        	            // A null result leaves the property ungrouped and removes any old label
        	            // further down.
        	            String labelString = RelationTypeMapping.getRelationName(this.type, this.customType);
    
        	            String group = "";
    
        	            // group already exists
        	            if (this.labelEntity != null && labelString != null)
        	            {
        	                // Reusing the label's group keeps the rewritten property paired with
        	                // that label.
        	                group = this.labelEntity.getGroup();
        	            }
    
        	            // if we have a label we need to add a group
        	            if (this.labelEntity == null && labelString != null)
        	            {
        	                // Each run of characters other than letters and digits is dropped, so
        	                // "Big Sister" becomes the group "itemrelBigSister".
        	                group = "itemrel" + this.name.replaceAll("[^a-zA-Z\\d]+", "");
        	            }
    
        	            // Add entity

                        this.entity = (TextEntity)VCard.newEntity(group, "X-ABRELATEDNAMES", this.name);
        	            // Type 0 falls back to the none code from RelationTypeMapping, so a
        	            // relation with only a custom label still carries a type.
        	            this.entity.setType(this.type != 0 ? this.type : RelationTypeMapping.getNoneCode());
        	            vCard.addProperty(this.entity);
    
        	            // set label if available
        	            if (labelString != null)
        	            {
        	                Logger.verbose("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity", "Committing label " + labelString);
        	                if (this.labelEntity != null)
        	                {
        	                    // Edited in place, so the label keeps its group.
        	                    this.labelEntity.setText(labelString);
        	                }
        	                else
        	                {
        	                    this.labelEntity = (TextEntity) VCard.newEntity(group, "X-ABLABEL", labelString);
        	                    vCard.addProperty(this.labelEntity);
        	                }
        	            }
        	            else
        	            {
        	                // remove the old label
        	                if (this.labelEntity != null)
        	                {
        	                    vCard.removeProperty(this.labelEntity);
        	                    this.labelEntity = null;
        	                }
        	            }
        	        }
	            }
    
	            // The flags are cleared even when the name was null and nothing new was added.
	            changed = false;
	            changes = true;
	        }
	    }	    	    
	    
	    return changes;
	}

	@Override
	public final String getReference()
	{
		return name;
	}
    
    @Override
    public final boolean matches(Element anotherEntry)
    {
    	// Requires equal names through the parameter, equal type codes and equal custom labels;
    	// two null labels count as equal.
    	return isCompatible(anotherEntry) && type == ((Referenced) anotherEntry).getReferenceIndex() && TextUtils.equals(customType, ((Referenced) anotherEntry).getReferenceLabel());
    }
    
	@Override
	public final int getReferenceIndex()
	{
		return type;
	}


    @Override
    public final boolean isCompatible(Element anotherEntry)
    {	    			
    	return Referenced.class.isInstance(anotherEntry) && getParameter().equals(anotherEntry.getParameter());				
    }
    
    @Override
	protected final boolean isCompatibleWith(Element element)
	{
		return element instanceof Referenced;
	}
	
	/**
	 * For example, "Big Sister" gives "org.dmfs.sync.entities.contacts.SyncRelatedName:Big
	 * Sister", and a null name gives a trailing "null".
	 */
	@Override
    public final String getParameter()
	{
		return "org.dmfs.sync.entities.contacts.SyncRelatedName:" + name;
	}

    @Override
	public final String getReferenceLabel()
	{
		return customType;
	}
}
