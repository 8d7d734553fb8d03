package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.util.DecodeException;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.DataException;
import org.dmfs.sync.InvalidFilterException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Named;

/**
 * Handles MemberUri in vCards.
 *
 */
public class VCardMemberEntity extends VCardEntity implements Named
{
    /**
     * Set from the parsed property; writeToCard never uses it.
     */
    private TextEntity entry = null;
    private String memberId;

    /**
     * Creates a new VCardMemberEntity. It expects the component to be a MEMBER property.
     *
     * @param component
     *            the component to create the MemberEntity from.
     * @throws IOException
     *             If the init process fails.
     * @throws MissingValueException
     */
    public VCardMemberEntity(PropertyWrapper component) throws IOException, DecodeException, MissingValueException
    {

        // Both the standard MEMBER name and the X-ADDRESSBOOKSERVER-MEMBER form are accepted;
        // anything else is refused.
        if (!"MEMBER".equals(component.getName()) && !"X-ADDRESSBOOKSERVER-MEMBER".equals(component.getName()))
        {
            throw new IOException("can not load member");
        }
        memberId = ((TextEntity) component).getText();
        // Strips the prefix so memberId holds the bare id: "urn:uuid:1234" becomes "1234", and
        // other values are kept whole. The value must not be null, or startsWith throws
        // NullPointerException.
        if (memberId.startsWith("urn:uuid:"))
        {
            memberId = memberId.substring("urn:uuid:".length());
        }
        entry = (TextEntity) component;
        Logger.verbose("org.dmfs.vcardadapter.entity.VCardMemberEntity", "Create Member entry " + memberId);
    }

    /**
     * Creates a new VCardMemberEntity.
     *
     * @param cpe
     *            the original entity.
     * @throws MissingValueException
     * @throws ComponentException
     */
    public VCardMemberEntity(Element cpe) throws IOException, InstantiationException, SyncDataException, InvalidFilterException, DataException,
            DecodeException, ComponentException, PropertyException, MissingValueException
    {
        super(cpe);
    }

    /**
     * Overwrites the information from the vCard entry with the new given one.
     *
     * @param cpe
     *            the entity to take the new values from.
     */
    @Override
    public final void addChild(Element cpe)
    {
        memberId = ((Named) cpe).getHeading();
        changed = true;
    }

    /**
     * Write information to the vCard.
     */
    @Override
    public final boolean writeToCard(VCard card)
    {
        // Never changes the card and always reports nothing written, so a memberId set by
        // addChild is not written back.
        return false;
    }

    /**
     * Get the MemberUri.
     *
     * @return the MemberUri.
     */
    @Override
    public final String getHeading()
    {
        return memberId;
    }

    /**
     * Checks, if the object matches the given data set.
     */
    @Override
    public final boolean matches(Element object)
    {
        // The member id is part of getParameter, so compatibility alone already means the same
        // member.
        return isCompatible(object);
    }

    /**
     * Checks, if the object is compatible to the data set.
     */
    @Override
    public final boolean isCompatible(Element object)
    {
        return object instanceof Named && this.getParameter().equals(object.getParameter());
    }

    /**
     * Checks, if the object is compatible to the data set.
     */
    @Override
    protected final boolean isCompatibleWith(Element object)
    {
        return object instanceof Named;
    }

    /**
     * The parameter string, which is used to bring items together that contain only the values to be updated.
     */
    @Override
    public final String getParameter()
    {
        // No separator: memberId "1234" gives "org.dmfs.sync.entities.contacts.SyncMember1234".
        return "org.dmfs.sync.entities.contacts.SyncMember" + memberId;
    }

}
