package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.util.DecodeException;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.DataException;
import org.dmfs.sync.InvalidFilterException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Titled;

/**
 * Wraps one NICKNAME property. The nickname travels through the Titled subject accessor.
 */
public class VCardNicknameEntity extends VCardEntity implements Titled
{
    private TextEntity entry = null;
    private String nickname;

    /**
     * Creates a new VCardNicknameEntity. It expects the Component to be a NICKNAME property.
     *
     * @param component
     *            the Component to create the NicknameEntity from.
     * @throws MissingValueException
     */
    public VCardNicknameEntity(PropertyWrapper component) throws IOException, DecodeException, MissingValueException
    {
        String key = component.getName();
        if (!"NICKNAME".equals(key))
        {
            throw new IOException("can not load contact");
        }
        // The parsed property is kept as entry so the next rewrite can remove it.
        this.nickname = ((TextEntity) component).getText();
        this.entry = (TextEntity) component;
    }

    /**
     * Creates a new VCardNicknameEntity.
     * @throws MissingValueException 
     */
    public VCardNicknameEntity(Element cpe) throws IOException, InstantiationException, SyncDataException, InvalidFilterException, DataException,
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
        nickname = ((Titled) cpe).getSubject();
        changed = true;
    }

    /**
     * Write information to the vCard.
     */
    @Override
    public final boolean writeToCard(VCard card) throws PropertyException
    {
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
            // data has been changed
            // delete the old entry
            if (entry != null)
            {
                // The old property goes first. With a null nickname nothing is added afterwards,
                // which clears the nickname from the card.
                card.removeProperty(entry);
            }
            // add the new nickname if it is not null
            if (nickname != null)
            {
                entry = (TextEntity) VCard.newEntity("", "NICKNAME", nickname);
                card.addProperty(entry);
            }

        }
        // reset changed flag
        changed = false;
        return true;
    }

    @Override
    public final String getSubject()
    {
        return nickname;
    }

    /**
     * Checks, if the object matches the given data set.
     */
    @Override
    public final boolean matches(Element object)
    {
        // The nickname is part of getParameter, so compatibility alone already means an equal
        // nickname.
        return isCompatible(object);
    }

    /**
     * Checks, if the object is compatible to the data set.
     */
    @Override
    public final boolean isCompatible(Element object)
    {
        return Titled.class.isInstance(object) && this.getParameter().equals(object.getParameter());
    }

    /**
     * Checks, if the object is compatible to the data set.
     */
    @Override
    protected final boolean isCompatibleWith(Element object)
    {
        return Titled.class.isInstance(object);
    }

    /**
     * The parameter string, which is used to bring items together that contain only the values to be updated.
     */
    @Override
    public final String getParameter()
    {
        // Example: "Bob" gives "org.dmfs.sync.entities.contacts.SyncNickname:Bob". A null nickname
        // gives a key ending in ":null" through string concatenation.
        return "org.dmfs.sync.entities.contacts.SyncNickname:" + (nickname);
    }

}
