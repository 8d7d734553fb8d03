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
import org.dmfs.g.property.values.Person;

/**
 * Handles structured names in vCards.
 *
 */
public class VCardStructuredNameEntity extends VCardEntity implements Person
{
    // variables
    private StructuredTextEntity entry = null;

    /**
     * The five fields hold the five N components; the constructor shows which index feeds which
     * field.
     */
    private String prefix;
    private String suffix;
    private String givenName;
    private String familyName;
    private String middleName;

    public VCardStructuredNameEntity(PropertyWrapper property) throws IOException, DecodeException, MissingValueException
    {
        String key = property.getName();
        // handle the N property
        if (!"N".equals(key))
        {
            throw new IOException("can not load contact");
        }
        StructuredTextEntity name = (StructuredTextEntity) property;
        // N components are ordered family, given, additional, prefixes, suffixes. So index 0 is
        // the family name, 2 the middle name, 3 the prefix and 4 the suffix.
        givenName = name.getValue(1);
        familyName = name.getValue(0);
        middleName = name.getValue(2);
        suffix = name.getValue(4);
        prefix = name.getValue(3);
        entry = (StructuredTextEntity) property;
    }

    /**
     * Creates a new VCardStructuredNameEntity.
     *
     * @param cpe
     *            the original entity.
     * @throws MissingValueException
     * @throws ComponentException
     */
    public VCardStructuredNameEntity(Element cpe) throws IOException, InstantiationException, SyncDataException, InvalidFilterException, DataException, DecodeException, ComponentException, PropertyException, MissingValueException
    {
        super(cpe);
    }

    /**
     * Overwrites the information from the vCard with the information from the given entity.
     *
     * @param object
     *            the entity to take the new values from.
     */
    @Override
    public final void addChild(Element object)
    {
        // update the information
        givenName = ((Person) object).getFullName();
        // The Person accessors are paired with fields exactly as this class's own getters return
        // them: getFullName is givenName, getFirstName familyName, getLastName middleName,
        // getPrefix suffix, getNickname prefix. Copying from another instance therefore keeps
        // every part in place.
        familyName = ((Person) object).getFirstName();
        middleName = ((Person) object).getLastName();
        suffix = ((Person) object).getPrefix();
        prefix = ((Person) object).getNickname();
        changed = true;
    }

    /**
     * Matches the data with the data contained within a vCard.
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
        // check if data has been deleted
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
                // Removing before adding keeps a single N property. The new one is written in the
                // same component order the constructor reads, even when every part is null.
                card.removeProperty(entry);
            }
            // create the new name entry
            entry = (StructuredTextEntity) VCard.newEntity("", "N", 
                    new String[]{familyName, givenName, middleName, prefix, suffix});
            // add the new entry to the vCard
            card.addProperty(entry);
        }
        // reset changed flag
        changed = false;
        return true;
    }

    /**
     * Get the family name.
     *
     * @return the family name.
     */
    @Override
    public final String getFirstName()
    {
        // Returns familyName, matching the slot addChild fills from getFirstName.
        return familyName;
    }

    /**
     * Get the middle name.
     *
     * @return the middle part of the name.
     */
    @Override
    public final String getLastName()
    {
        return middleName;
    }

    /**
     * Get the suffix.
     *
     * @return the suffix.
     */
    @Override
    public final String getPrefix()
    {
        return suffix;
    }

    /**
     * Get the prefix.
     *
     * @return the prefix.
     */
    @Override
    public final String getNickname()
    {
        return prefix;
    }

    /**
     * Get the given name.
     *
     * @return the given name.
     */
    @Override
    public final String getFullName()
    {
        return givenName;
    }

    /**
     * Checks, if the object matches the given data set.
     */
    @Override
    public final boolean matches(Element object)
    {
        // TextUtils.equals treats two nulls as equal, so a missing part only matches a missing
        // part.
        return isCompatible(object)
                && TextUtils.equals(givenName, ((Person) object).getFullName())
                && TextUtils.equals(familyName, ((Person) object).getFirstName())
                && TextUtils.equals(middleName, ((Person) object).getLastName())
                && TextUtils.equals(suffix, ((Person) object).getPrefix())
                && TextUtils.equals(prefix, ((Person) object).getNickname());
    }

    /**
     * Checks, if the object is compatible to the data set.
     */
    @Override
    public final boolean isCompatible(Element object)
    {
        // The parameter is a constant, so every structured name element is compatible; matches
        // then decides on the five values.
        return Person.class.isInstance(object) && "org.dmfs.sync.entities.SyncStructuredName".equals(object.getParameter());
    }

    /**
     * Checks, if the object is compatible to the data set.
     */
    @Override
    protected final boolean isCompatibleWith(Element object)
    {
        return Person.class.isInstance(object);
    }

    /**
     * The parameter string, which is used to bring items together that contain only the values to be updated.
     */
    @Override
    public final String getParameter()
    {
        return "org.dmfs.sync.entities.SyncStructuredName";
    }

}
