package org.dmfs.vcardadapter.entity;

import java.io.IOException;
import java.net.URI;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.util.DecodeException;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.mimedir.vcard.ImTypeMapping;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.DataException;
import org.dmfs.sync.InvalidFilterException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Indexed;

/**
 * Handles im in vCards.
 *
 */
public class VCardIMEntity extends VCardEntity implements Indexed
{
    // variables
    private TextEntity entry = null;
    private TextEntity xEntry = null;

    /**
     * Scheme-specific part of an IMPP URI, or the raw value of an extended IM property. If this is
     * null, writeToCard removes the old property and adds nothing.
     */
    private String handle;
    /**
     * Filled only when protocolId is -1, so for a resolved protocol it stays null unless
     * addChild copies a name in.
     */
    private String protocolName;
    /**
     * -1 means the mapping could not resolve the protocol; getParameter then keys on protocolName
     * instead of the id.
     */
    private int protocolId;
    private int type;

    /**
     * Creates a new VCardIMEntity from an existing one.
     *
     * @param entity
     *            the original entity.
     * @throws SyncDataException
     * @throws MissingValueException
     * @throws ComponentException
     */
    public VCardIMEntity(Element entity) throws IOException, InstantiationException, SyncDataException, InvalidFilterException, DataException,
            DecodeException, ComponentException, PropertyException, MissingValueException
    {
        super(entity);
    }

    /**
     * Creates a new VCardIMEntity. It expects the component to be an IMPP or an extended IM property.
     *
     * @param property
     *            the property to create the IMEntity from.
     * @throws IOException
     *             If the init process fails.
     * @throws MissingValueException
     */
    public VCardIMEntity(PropertyWrapper property) throws IOException, DecodeException, MissingValueException
    {
        String key = property.getName();
        if ("IMPP".equals(key))
        {
            TextEntity prop = (TextEntity) property;
            // URI.create throws IllegalArgumentException if the value is not a valid URI. Example:
            // "xmpp:someone" gives scheme "xmpp" and handle "someone".
            URI uri = URI.create(prop.getText());
            handle = uri.getSchemeSpecificPart();
            protocolId = ImTypeMapping.resolveImProtocol(uri.getScheme(), prop.getParameter("X-SERVICE-TYPE"), null);
            // Only unresolved protocols keep a display name, so known protocols are identified by
            // their id alone.
            if (protocolId == -1)
            {
                protocolName = ImTypeMapping.getDisplayName(uri.getScheme(), prop.getParameter("X-SERVICE-TYPE"));
            }
            type = prop.getType();

        }
        else if (ImTypeMapping.isExtendedName(key))
        {
            TextEntity prop = (TextEntity) property;
            protocolId = ImTypeMapping.resolveImProtocol(null, null, key);
            if (protocolId == -1)
            {
                protocolName = ImTypeMapping.getDisplayName(key, null);
            }
            handle = prop.getText();
            type = prop.getType();
        }
        else
        {
            // Any property other than IMPP or an extended IM name is refused.
            throw new IOException("can not load im from '" + property.toString() + "'");
        }
        // Kept so writeToCard can remove exactly this property before adding a replacement.
        entry = (TextEntity) property;
        Logger.verbose("org.dmfs.vcardadapter.entity.VCardIMEntity", "Create VCard entity IM from entry " + handle + "  " + protocolId + "  " + protocolName + "  from '" + property.toString() + "'");
    }

    /**
     * Overwrites the information with the values of the given entity.
     *
     * @param entity
     *            the entity to take the new values from.
     */
    @Override
    public final void addChild(Element entity)
    {
        // Reads the same Indexed accessors this class implements, so copying from another
        // VCardIMEntity carries handle, type, protocol id and name over unchanged.
        handle = ((Indexed) entity).getKey();
        type = ((Indexed) entity).getOffset();
        protocolId = ((Indexed) entity).getLength();
        protocolName = ((Indexed) entity).getValue();
        changed = true;
    }

    /**
     * Matches the data with the data contained within a vCard.
     */
    @Override
    public final boolean writeToCard(VCard card)
            throws PropertyException, ValueException
    {
        // check if we must sync im
        if (!SyncAdapter.syncIm)
        {
            // we must not sync im
            return false;
        }
        // check if data has been changed
        if (!changed && !deleted)
        {
            // data has not been changed, return
            return false;
        }
        // When IM sync is off, the method returns before reaching this point without clearing
        // changed or deleted, so the pending edit stays until syncing is enabled.
        if (deleted)
        {
            // data has been deleted
            // deleted from the vCard
            card.removeProperty(entry);
            if (xEntry != null)
            {
                card.removeProperty(xEntry);
                xEntry = null;
            }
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
                // The old property is removed first so that a rewrite replaces it instead of
                // duplicating it.
                card.removeProperty(entry);
            }
            if (xEntry != null)
            {
                card.removeProperty(xEntry);
                xEntry = null;
            }
            if (handle != null)
            {
                Logger.verbose("org.dmfs.vcardadapter.entity.VCardIMEntity", "create im " + protocolId + "   " + protocolName);
                // get extended name
                String xImName = ImTypeMapping.getXName(protocolId, protocolName);
                // get service type
                String serviceType = ImTypeMapping.getProtocolName(protocolId, protocolName);
                // check for extended name
                if (ImTypeMapping.isExtendedName(xImName))
                {
                    // If both an extended property and an IMPP property are written, entry ends up
                    // referring to the IMPP one.
                    entry = (TextEntity) VCard.newEntity("", xImName, handle);
                    // set type unless it's the default type
                    if (type != 3)
                    {
                        entry.setType(type);
                    }
                    // add to vCard
                    card.addProperty(entry);
                }
                // check for IMPP entry
                if (serviceType != null)
                {
                    xEntry = ImTypeMapping.isExtendedName(xImName) ? entry : null;
                    // the URI is built from the prefix of the service type and the handle
                    entry = (TextEntity) VCard.newEntity("", "IMPP", ImTypeMapping.getUriPrefix(serviceType) + handle);
                    // set type unless it's the default type
                    if (type != 3)
                    {
                        entry.setType(type);
                    }
                    // The constructor reads X-SERVICE-TYPE back, so the same protocol resolves
                    // again when the card is reloaded.
                    entry.setParameter("X-SERVICE-TYPE", serviceType);
                    // add to vCard
                    card.addProperty(entry);
                }
            }
        }
        // reset changed flag
        changed = false;
        return true;
    }

    /**
     * Checks, if the object matches the given data set.
     */
    @Override
    public final boolean matches(Element object)
    {
        // Same protocol and handle (through getParameter) and also the same type.
        return isCompatible(object) && type == ((Indexed) object).getOffset();
    }

    /**
     * Checks, if the object is compatible to the data set.
     */
    @Override
    public final boolean isCompatible(Element object)
    {
        return Indexed.class.isInstance(object) && this.getParameter().equals(object.getParameter());
    }

    /**
     * Checks, if the object is compatible to the data set.
     */
    @Override
    protected final boolean isCompatibleWith(Element object)
    {
        return Indexed.class.isInstance(object);
    }

    /**
     * Gets the type.
     */
    @Override
    public final int getOffset()
    {
        return type;
    }

    /**
     * Gets the handle.
     */
    @Override
    public final String getKey()
    {
        return handle;
    }

    /**
     * The parameter string, which is used to bring items together that contain only the values to be updated.
     */
    @Override
    public final String getParameter()
    {
        // No separator before the protocol. Example: protocolId 5 and handle "abc" give
        // "org.dmfs.sync.entities.contacts.SyncIM5:abc". With protocolId -1, the protocol name
        // takes the id's place.
        return "org.dmfs.sync.entities.contacts.SyncIM"
            + (protocolId == -1 ? protocolName : protocolId)
            + ":" + handle;
    }

    /**
     * Gets the protocol ID.
     */
    @Override
    public final int getLength()
    {
        return protocolId;
    }

    /**
     * Gets the name of the protocol.
     */
    @Override
    public final String getValue()
    {
        return protocolName;
    }

}
