package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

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
import org.dmfs.g.property.values.Coded;

/**
 * Implements a vCard note.<br>
 *
 *
 */
public class VCardNoteEntity extends VCardEntity implements Coded
{
    /**
     * The NOTE property this entity last read or wrote; null after a delete.
     */
    private TextEntity entry = null;
    private String note;

    /**
     * Creates a new VCardNoteEntity. It expects the component to be a NOTE property.
     *
     * @param component
     *            the component to create the NoteEntity from.
     * @throws IOException
     *             If the init process fails.
     * @throws MissingValueException
     */
    public VCardNoteEntity(PropertyWrapper component) throws IOException, DecodeException, MissingValueException
    {
        // handle the note
        if (!"NOTE".equals(component.getName()))
        {
            throw new IOException("can not load contact");
        }
        // The parsed property is kept as entry so the next rewrite can remove it.
        this.note = ((TextEntity) component).getText();
        this.entry = (TextEntity) component;
    }

    /**
     * Creates a new VCardNoteEntity.
     * @throws MissingValueException 
     */
    public VCardNoteEntity(Element cpe) throws IOException, InstantiationException, SyncDataException, InvalidFilterException, DataException,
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
        note = ((Coded) cpe).getCode();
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
                // Removing first avoids a second NOTE. A null note adds nothing, which clears the
                // note from the card.
                card.removeProperty(entry);
            }
            // add the new note if it is not null
            if (note != null)
            {
                entry = (TextEntity) VCard.newEntity("", "NOTE", note);
                card.addProperty(entry);
            }
        }
        // reset changed flag
        changed = false;
        return true;
    }

    /**
     * Get the text code.
     *
     * @return the note
     */
    @Override
    public final String getCode()
    {
        return note;
    }
    
    /**
     * Checks, if the object matches the given data set.
     */
    @Override
    public final boolean matches(Element object)
    {
        // The parameter does not contain the text, so the text is compared here. TextUtils.equals
        // treats two nulls as equal.
        return isCompatible(object) && TextUtils.equals(note, ((Coded) object).getCode());
    }

    /**
     * Checks, if the object is compatible to the data set.
     */
    @Override
    public final boolean isCompatible(Element object)
    {
        return Coded.class.isInstance(object) && "org.dmfs.sync.entities.contacts.SyncNote".equals(object.getParameter());
    }

    /**
     * Checks, if the object is compatible to the data set.
     */
    @Override
    protected final boolean isCompatibleWith(Element object)
    {
        return Coded.class.isInstance(object);
    }

    /**
     * The parameter string, which is used to bring items together that contain only the values to be updated.
     */
    @Override
    public final String getParameter()
    {
        // Constant key, so every note element shares it and matches decides on the text.
        return "org.dmfs.sync.entities.contacts.SyncNote";
    }

}
