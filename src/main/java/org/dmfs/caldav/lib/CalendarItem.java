package org.dmfs.caldav.lib;

import java.util.EnumSet;

/**
 * Represents a calendar or task list in the calendar list, with its URL, path, display name, color, visibility and the flags that track
 * local changes.
 */
final class CalendarItem
{

    /**
     * The owning activity, passed in at construction.
     */
    final EditCalendarsActivity activity;

    /**
     * The color that was assigned to the calendar, if any.
     */
    private Integer assignedColor;

    /**
     * The calendar's color.
     */
    private int color;

    /**
     * The calendar's display name.
     */
    String displayName;

    /**
     * The set of component types (VEVENT and/or VTODO) associated with this calendar.
     */
    private EnumSet componentTypes;

    /**
     * True until the item has been matched with a known calendar, see {@link #markKnownCalendar()}.
     */
    private boolean calendarKnown;

    /**
     * True until the item has been matched with a known task list, see {@link #markKnownTaskList()}.
     */
    private boolean taskListKnown;

    /**
     * Tells us whether the calendar is missing on the server or not.
     */
    private boolean missingOnServer;

    /**
     * The name tag of the calendar on the server.
     */
    private String serverTag;

    /**
     * Whether the visibility of the calendar was changed or not.
     */
    private boolean visibilityChanged;

    /**
     * This flag indicates whether this calendar's color was changed locally.
     */
    private boolean colorChanged;

    /**
     * Indicates whether the display name of this calendar has been changed locally.
     */
    private boolean nameChanged;

    /**
     * Identifier of the calendar.
     */
    private Long calendarId;

    /**
     * Identifier of the task list.
     */
    private Long taskListId;

    /**
     * The path of the calendar URL.
     */
    private String path;

    /**
     * The calendar's URL.
     */
    private String url;

    /**
     * Whether the calendar is visible or not.
     */
    private boolean visible;

    /**
     * All change flags start false. Both known flags start true, meaning not yet matched. Ids,
     * types and the assigned color stay null until set.
     */
    protected CalendarItem(EditCalendarsActivity activity, String displayname, String url, String path, int color, boolean visible)
    {
        this.activity = activity;
        this.missingOnServer = false;
        this.calendarKnown = true;
        this.taskListKnown = true;
        this.visibilityChanged = false;
        this.colorChanged = false;
        this.nameChanged = false;
        this.displayName = displayname;
        this.url = url;
        this.path = path;
        this.color = color;
        this.visible = visible;
    }

    /**
     * The set stays null until the first type is added.
     */
    public final void addComponentType(ComponentType type)
    {
        if (this.componentTypes == null)
        {
            this.componentTypes = EnumSet.of(type);
        }
        else
        {
            this.componentTypes.add(type);
        }
    }

    /**
     * Clear all changed-flags.
     */
    public final void clearChanges()
    {
        // Call this after copying server values in, since every setter marks its field as changed.
        this.visibilityChanged = false;
        this.colorChanged = false;
        this.nameChanged = false;
    }

    public final Long getCalendarId()
    {
        return calendarId;
    }

    /**
     * Get the color of the calendar.
     * 
     * @return The calendar's color.
     */
    public final int getColor()
    {
        return this.color;
    }

    /**
     * Get the calendar's display name.
     * 
     * @return The calendar's display name.
     */
    public final String getDisplayName()
    {
        return this.displayName;
    }

    public final String getPath()
    {
        return this.path;
    }

    public final String getServerTag()
    {
        return this.serverTag;
    }

    public final Long getTaskListId()
    {
        return taskListId;
    }

    /**
     * Get the calendar's URL.
     * 
     * @return The URL of the calendar.
     */
    public final String getUrl()
    {
        return this.url;
    }

    /**
     * @return the assignedColor
     */
    public final Integer getAssignedColor()
    {
        return assignedColor;
    }

    public final boolean hasComponentType(ComponentType type)
    {
        // With no types added, this returns false for every type.
        return this.componentTypes != null && this.componentTypes.contains(type);
    }

    /**
     * Check whether the calendar is marked missing from the server.
     * 
     * @return Whether the calendar is missing on the server or not.
     */
    public final boolean isMissingOnServer()
    {
        return this.missingOnServer;
    }

    /**
     * @return Whether the calendar's name was altered.
     */
    public final boolean isNameChanged()
    {
        return this.nameChanged;
    }

    /**
     * @return Whether the calendar's color was altered.
     */
    public final boolean isColorChanged()
    {
        return this.colorChanged;
    }

    /**
     * @return Whether the calendar's visibility was altered.
     */
    public final boolean isVisibilityChanged()
    {
        return this.visibilityChanged;
    }

    /**
     * @return Whether this item has not been matched with a known calendar.
     */
    public final boolean isNewCalendar()
    {
        // The flag starts true and markKnownCalendar clears it, so true means not yet matched.
        return this.calendarKnown;
    }
    
    /**
     * @return Whether this item has not been matched with a known task list.
     */
    public final boolean isNewTaskList()
    {
        // Same inverted meaning as isNewCalendar, cleared by markKnownTaskList.
        return this.taskListKnown;
    }

    /**
     * Check whether the calendar is visible.
     * 
     * @return Whether the calendar's visible flag is set to true.
     */
    public final boolean isVisible()
    {
        return this.visible;
    }

    public final void markKnownCalendar()
    {
        this.calendarKnown = false;
    }
    
    public final void markKnownTaskList()
    {
        this.taskListKnown = false;
    }

    public final void markMissingOnServer()
    {
        // Nothing here resets this flag once it is set.
        this.missingOnServer = true;
    }

    /**
     * Changes the color of the calendar and marks the color as changed.
     * 
     * @param color
     *            The calendar's new color.
     */
    public final void setColor(int color)
    {
        // The flag is set even when the color does not change.
        this.color = color;
        this.colorChanged = true;
    }

    /**
     * Assigns a color to this calendar.
     * 
     * @param assignedColor
     *            The calendar's assigned color.
     */
    public final void setAssignedColor(Integer assignedColor)
    {
        // Unlike setColor, this sets no change flag.
        this.assignedColor = assignedColor;
    }

    /**
     * @param calendarId
     *            the calendarId to set
     */
    public final void setCalendarId(Long calendarId)
    {
        this.calendarId = calendarId;
    }

    /**
     * Changes the display name and marks the name as changed.
     * 
     * @param displayName
     *            The new name of the calendar.
     */
    public final void setDisplayName(String displayName)
    {
        // The flag is set even when the name does not change.
        this.displayName = displayName;
        this.nameChanged = true;
    }

    /**
     * Set the server tag for this calendar.
     * 
     * @param tag
     *            The new tag of the calendar.
     */
    public final void setServerTag(String tag)
    {
        // Sets no change flag.
        this.serverTag = tag;
    }

    /**
     * @param taskListId
     *            the taskListId to set
     */
    public final void setTaskListId(Long taskListId)
    {
        this.taskListId = taskListId;
    }

    /**
     * Mark this calendar as visible or hidden and mark the visibility as changed.
     * 
     * @param visible
     *            Whether the calendar is visible or not.
     */
    public final void setVisible(boolean visible)
    {
        // The flag is set on every call. onOkClick only calls this when the check state differs.
        this.visible = visible;
        this.visibilityChanged = true;
    }
}
