package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.util.DecodeException;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.DataException;
import org.dmfs.sync.InvalidFilterException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Pair;

/**
 * Handles Organizations in vCards.
 *
 */
public class VCardOrganizationEntity extends VCardEntity implements Pair
{
    /**
     * The ORG property this entity last read or wrote; null after a delete.
     */
    private StructuredTextEntity entry = null;

    private String organizationName;
    private String organizationUnit;

    /**
     * Creates a new VCardOrganizationEntity. It expects the component to be a ORG property.
     *
     * @param component
     *            the component to create the OrganizationEntity from.
     * @throws IOException
     *             If the init process fails.
     * @throws MissingValueException
     */
    public VCardOrganizationEntity(PropertyWrapper component) throws IOException, DecodeException, MissingValueException
    {

        // handle the organization
        if (!"ORG".equals(component.getName()))
        {
            throw new IOException("can not load contact");
        }
        StructuredTextEntity organization = (StructuredTextEntity) component;
        // Only the first two ORG components are read. Any further units are ignored, and they are
        // dropped when writeToCard rewrites the property.
        organizationName = organization.getValue(0);
        organizationUnit = organization.getValue(1);
        entry = (StructuredTextEntity) component;
    }

    /**
     * Creates a new VCardOrganizationEntity.
     *
     * @param cpe
     *            the original entity.
     * @throws MissingValueException
     * @throws ComponentException
     */
    public VCardOrganizationEntity(Element cpe) throws IOException, InstantiationException, SyncDataException, InvalidFilterException, DataException,
            DecodeException, ComponentException, PropertyException, MissingValueException
    {
        super(cpe);
    }

    /**
     * Overwrites the information from the vCard with the information from the given entity.
     */
    @Override
    public final void addChild(Element cpe)
    {
        // update the information
        organizationName = ((Pair) cpe).getFirst();
        // The Pair accessors mirror getFirst and getSecond, so copying from another instance keeps
        // name and unit in place.
        organizationUnit = ((Pair) cpe).getSecond();
        changed = true;
    }

    /**
     * Write information to the vCard.
     */
    @Override
    public final boolean writeToCard(VCard card) throws PropertyException
    {
        // check if data has been changed
        if (!changed && !deleted)
        {
            // data has not been changed, return
            return false;
        }
        if (deleted)
        {
            // data has been deleted
            // deleted from the vCard
            card.removeProperty(entry);
            // reset the deleted and changed flags
            deleted = false;
            changed = false;
            // reset entry
            entry = null;
        }
        else if (changed)
        {
            // data to be updated
            // delete the old entry
            if (entry != null)
            {
                // The old property is removed first so the rewrite leaves one ORG. The new one has
                // exactly two components and is written even if both are null.
                card.removeProperty(entry);
            }
            // create the new organization entry
            entry = (StructuredTextEntity) VCard.newEntity("", "ORG", 
                    new String[] { organizationName, organizationUnit });
            // add the new entry to the vCard
            card.addProperty(entry);
        }
        // reset changed flag
        changed = false;
        return true;
    }

    /**
     * Get the organization name.
     *
     * @return the organization name.
     */
    @Override
    public final String getFirst()
    {
        return organizationName;
    }

    /**
     * Get the organization unit.
     *
     * @return the organization unit.
     */
    @Override
    public final String getSecond()
    {
        return organizationUnit;
    }

    /**
     * Checks, if the object matches the given data set.
     */
    @Override
    public final boolean matches(Element object)
    {
        // Both values are compared null-safe, so a missing unit only matches a missing unit.
        return isCompatible(object)
                && TextUtils.equals(organizationName, ((Pair) object).getFirst())
                && TextUtils.equals(organizationUnit, ((Pair) object).getSecond());
    }

    /**
     * Checks, if the object is compatible to the data set.
     */
    @Override
    public final boolean isCompatible(Element object)
    {
        return Pair.class.isInstance(object) && "org.dmfs.sync.entities.contacts.SyncOrganization".equals(object.getParameter());
    }

    /**
     * Checks, if the object is compatible to the data set.
     */
    @Override
    protected final boolean isCompatibleWith(Element object)
    {
        return Pair.class.isInstance(object);
    }

    /**
     * The parameter string, which is used to bring items together that contain only the values to be updated.
     */
    @Override
    public final String getParameter()
    {
        // Constant key, so every organization element is compatible and matches decides on name
        // and unit.
        return "org.dmfs.sync.entities.contacts.SyncOrganization";
    }

}
