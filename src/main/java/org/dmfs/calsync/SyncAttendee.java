/*
 * Holds one event attendee as shadow values (common name, email, participation status code, role
 * code and a flags value) so attendees from another source can be compared and synced. One
 * constructor copies these from a Scheduled element and leaves the attendee new and dirty. The
 * other reads them from an ATTENDEE property, strips a mailto: prefix and maps PARTSTAT and ROLE
 * text to codes through the static tables. isCompatible keys attendees by email, matches also
 * compares name, role and status, and pushToEvent writes a new or changed attendee into its VEvent
 * or removes it after markForRemoval; isValid then releases the property and event.
 */
package org.dmfs.calsync;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Scheduled;
import org.dmfs.util.DecodeException;

public final class SyncAttendee implements Scheduled {
    /**
     * Maps status codes to PARTSTAT text for writing; code 0 maps to null.
     */
    private static final Map<Integer, String> STATUS_NAMES = new HashMap<Integer, String>();
    /**
     * Maps role codes to ROLE text for writing; code 0 is written as REQ-PARTICIPANT.
     */
    private static final Map<Integer, String> ROLE_NAMES = new HashMap<Integer, String>();
    /**
     * Maps upper-case PARTSTAT text to codes; the constructor looks up only non-null values.
     */
    private static final Map<String, Integer> STATUS_CODES = new HashMap<String, Integer>();
    /**
     * Maps upper-case ROLE text to codes, e.g. "opt-participant" upper-cased gives 2.
     */
    private static final Map<String, Integer> ROLE_CODES = new HashMap<String, Integer>();

    /**
     * 6 for an attendee not yet in the event, 1 after a push, otherwise the value given to the
     * reading constructor.
     */
    private int state;
    private VEvent event;
    /**
     * The ATTENDEE property in the event; null for an attendee built from an element until
     * pushToEvent creates it.
     */
    private PropertyWrapper attendeeProperty;
    /**
     * Set by markForRemoval together with dirty; removal needs both.
     */
    public boolean markedForRemoval = false;
    /**
     * A pending change; addChild sets it and pushToEvent clears it.
     */
    public boolean dirty = false;
    private static final java.util.regex.Pattern MAILTO_PATTERN = java.util.regex.Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

    /**
     * shadow fields for easier handling
     */
    private String commonName;
    private String email;
    /**
     * Defaults are status 3 (NEEDS-ACTION) and role 1 (REQ-PARTICIPANT), kept when the property
     * gives no usable value.
     */
    private Integer partStat = 3;
    /**
     * Null until loaded or copied; the reading constructor sets 1.
     */
    private Integer flags = null;
    private Integer role = 1;

    static {
        STATUS_NAMES.put(1, "ACCEPTED");
        STATUS_NAMES.put(2, "DECLINED");
        STATUS_NAMES.put(3, "NEEDS-ACTION");
        STATUS_NAMES.put(4, "TENTATIVE");
        STATUS_NAMES.put(0, null);

        ROLE_NAMES.put(0, "REQ-PARTICIPANT");
        ROLE_NAMES.put(2, "OPT-PARTICIPANT");
        ROLE_NAMES.put(1, "REQ-PARTICIPANT");

        STATUS_CODES.put("ACCEPTED", 1);
        STATUS_CODES.put("DECLINED", 2);
        STATUS_CODES.put("NEEDS-ACTION", 3);
        STATUS_CODES.put("TENTATIVE", 4);
        STATUS_CODES.put(null, 0);

        ROLE_CODES.put("NON-PARTICIPANT", 0);
        ROLE_CODES.put("OPT-PARTICIPANT", 2);
        ROLE_CODES.put("REQ-PARTICIPANT", 1);
    }

    /**
     * create a new SyncAttendee from another attendee entity
     * 
     * @param pAttendeeProperty
     *            the attendee entity to copy the values from
     * @param pEvent
     * @throws IOException
     */
    public SyncAttendee(Element pAttendeeProperty, VEvent pEvent) throws IOException {

        // addChild reads only Scheduled getters, so any other element is refused.
        if (!(pAttendeeProperty instanceof Scheduled)) {
            throw new IOException("incompatible syncClass");
        }
        // New attendee: state 6, and addChild also sets dirty.
        state = 6;
        event = pEvent;
        addChild(pAttendeeProperty);

        Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee created: " + commonName + "   " + email + "    " + partStat + "   " + flags + "   " + role);
    }

    /**
     * create a new SyncAttendee based on an ATTENDEE property of an event
     * 
     * @param pProperty
     *            the ATTENDEE property
     */
    public SyncAttendee(VEvent pEvent, PropertyWrapper pProperty, int pState) throws DecodeException, MissingValueException {

        attendeeProperty = pProperty;
        event = pEvent;
        state = pState;
        // The property value is the fallback; a non-empty EMAIL parameter replaces it.
        email = ((TextEntity) pProperty).getText();
        try {
            String mail = ((TextEntity) pProperty).getParameter("EMAIL");
            if (!TextUtils.isEmpty(mail)) {
                email = mail;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removes the scheme so comparison keys hold the bare address.
        java.util.regex.Matcher hasMailTo = MAILTO_PATTERN.matcher(email);
        if (hasMailTo.find()) {
            email = hasMailTo.group(1);
            Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "stripped mailto scheme: " + email);
        }
        try {
            // CN may be absent, leaving null; an exception gives an empty name.
            commonName = ((TextEntity) pProperty).getParameter("CN"); // may not be valid for all entries
        } catch (Exception e) {
            commonName = "";
        }
        try {
            final String status = ((TextEntity) pProperty).getParameter("PARTSTAT");
            if (status != null) {
                // An unknown status such as "DELEGATED" finds no code and leaves the default 3.
                Integer statusCode = STATUS_CODES.get(status.toUpperCase());
                if (statusCode != null) {
                    partStat = statusCode;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (partStat == null) {
            partStat = 3;
        }
        try {
            final String attendeeRole = ((TextEntity) pProperty).getParameter("ROLE");
            if (attendeeRole != null) {
                Integer roleCode = ROLE_CODES.get(attendeeRole.toUpperCase());
                if (roleCode != null) {
                    role = roleCode;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (role == null) {
            role = 1;
        }
        flags = 1;

        Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", pProperty.toString());
        Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee loaded: " + commonName + "   " + email + "    " + partStat + "   " + flags + "   " + role);
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void addChild(Element child) {
        // Name, email, role, status and flags come from getSummary, getLocation, getDuration,
        // getEnd and getStart, the same getters this class exposes, so copying round-trips.
        if (child instanceof Scheduled) {
            commonName = ((Scheduled) child).getSummary();
            email = ((Scheduled) child).getLocation();
            role = ((Scheduled) child).getDuration();
            partStat = ((Scheduled) child).getEnd();
            flags = ((Scheduled) child).getStart();

            dirty = true;
        }

    }

    @Override
    public boolean hasFlag(int flag) {
        return flag == 0;
    }

    @Override
    public Integer getStart() {
        return flags;
    }

    @Override
    public boolean isCompatible(Element compareTo) {
        return compareTo instanceof Scheduled && getParameter().equals(compareTo.getParameter());
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public final String getParameter() {
        return "org.dmfs.sync.entities.calendar.SyncAttendee" + email;
    }

    @Override
    public int getCount() {
        return state;
    }

    @Override
    public boolean isValid() {
        // Returns true only when nothing is pending, and then drops the references, so later
        // pushes cannot update or remove.
        if (dirty || state == 6) {
            return false;
        } else {
            Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "releasing unused resources");
            attendeeProperty = null;
            event = null;
            return true;
        }
    }

    public boolean pushToEvent() throws PropertyException, ValueException {
        // With attendee sync switched off nothing is written and the flags stay unchanged.
        if (!SyncAdapter.syncAttendees) {
            return false;
        }

        // Removal needs dirty as well, which markForRemoval guarantees; afterwards dirty is
        // cleared but markedForRemoval stays set.
        if (markedForRemoval && dirty) {
            Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "removing Attendee " + email);
            if (event != null && attendeeProperty != null) {
                event.removeProperty(attendeeProperty);
                attendeeProperty = null;
            }
            dirty = false;
            return true;
        } else if (dirty || state == 6) {
            // Without an event or an email there is nothing to write, so the attendee stays dirty.
            if (event != null && email != null) {
                Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "updating attendee " + email);
                if (attendeeProperty == null) {
                    attendeeProperty = VEvent.createEntity("", "ATTENDEE", (!MAILTO_PATTERN.matcher(email).find() && email.contains("@") ? "mailto:" + email : email));
                    event.addProperty(attendeeProperty);
                }
                // CN is left out when it just repeats the email.
                if (commonName != null && !TextUtils.equals(commonName, email)) {
                    // only add / update cn param, if it's not equal to the mail address.
                    ((VCalendarEntity) attendeeProperty).setParameter("CN", commonName);
                }
                if (partStat != null) {
                    // Code 0 or an unknown code is written as NEEDS-ACTION.
                    String status = STATUS_NAMES.get(partStat);
                    ((VCalendarEntity) attendeeProperty).setParameter("PARTSTAT", status == null ? STATUS_NAMES.get(3) : status);
                }
                if (role != null) {
                    // An unknown code falls back to REQ-PARTICIPANT.
                    String statusRole = ROLE_NAMES.get(role);
                    ((VCalendarEntity) attendeeProperty).setParameter("ROLE", statusRole == null ? ROLE_NAMES.get(1) : statusRole);
                }
                ((VCalendarEntity) attendeeProperty).setParameter("RSVP", "TRUE");
                dirty = false;
                // Clean with state 1, so isValid can now release resources.
                state = 1;
                Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", attendeeProperty.toString());
                return true;
            } else {
                // don't push null values
                return false;
            }

        } else {

            return false;
        }
    }

    @Override
    public boolean matches(Element pOther) {
        // Email is matched through isCompatible, then name, role and status must agree, with null
        // equal only to null; flags are not compared.
        return isCompatible(pOther)
                && TextUtils.equals(((Scheduled) pOther).getSummary(), commonName)
                && ((role != null && role.equals(((Scheduled) pOther).getDuration())) || (role == null && ((Scheduled) pOther).getDuration() == null))
                && ((partStat != null && partStat.equals(((Scheduled) pOther).getEnd())) || (partStat == null && ((Scheduled) pOther).getEnd() == null));
    }

    @Override
    public Integer getEnd() {
        return partStat;
    }

    @Override
    public Integer getDuration() {
        return role;
    }

    @Override
    public String getLocation() {
        return email;
    }

    @Override
    public String getSummary() {
        return commonName;
    }

    public void markForRemoval() {
        Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "mark Attendee for removal");
        markedForRemoval = true;
        // dirty is needed because pushToEvent removes the attendee only when both flags are set.
        dirty = true;
    }
}
