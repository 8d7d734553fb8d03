/*
 * Keeps one attendee's five values and exposes them through the Scheduled getters, so sync code
 * can compare a local attendee with another Scheduled element. The attendee's identity is its
 * e-mail, which is carried in getParameter. isCompatible pairs attendees by that parameter, and
 * matches then checks name, role and status. Values come from the package constructor or are
 * copied from another Scheduled element by addChild.
 */
package org.dmfs.entities;

import android.text.TextUtils;

import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Scheduled;

/**
 * An attendee of a local event, with the values of the calendar provider's attendees table behind the {@link Scheduled} getters
 * like {@link org.dmfs.calsync.SyncAttendee}: getSummary is the name, getLocation the e-mail, getDuration the type (role), getEnd
 * the status and getStart the relationship.
 */
public final class AttendeeEntity implements Scheduled
{
	String name;
	String email;
	Integer type;
	Integer status;
	Integer relationship;


	AttendeeEntity(String name, String email, Integer type, Integer status, Integer relationship)
	{
		this.name = name;
		this.email = email;
		this.type = type;
		this.status = status;
		this.relationship = relationship;
	}


	AttendeeEntity(Element other)
	{
		// Copies all five values out of other, which must be a Scheduled element.
		addChild(other);
	}


	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public void addChild(Element other)
	{
		// The cast throws for any element that isn't Scheduled.
		Scheduled attendee = (Scheduled) other;
		name = attendee.getSummary();
		email = attendee.getLocation();
		type = attendee.getDuration();
		status = attendee.getEnd();
		relationship = attendee.getStart();
	}


	@Override
	public boolean hasFlag(int flag)
	{
		// Only the empty flag set 0 is reported as present.
		return flag == 0;
	}


	@Override
	public boolean matches(Element other)
	{
		Scheduled attendee = (Scheduled) other;
		// The relationship isn't compared, so two attendees with the same e-mail, name, role and
		// status match even if their relationships differ; the integers are compared with the
		// null-safe helper below.
		return isCompatible(other) && TextUtils.equals(name, attendee.getSummary()) && equal(type, attendee.getDuration())
			&& equal(status, attendee.getEnd());
	}


	private static boolean equal(Integer a, Integer b)
	{
		// Two nulls count as equal, and one null against a value counts as different.
		return a == null ? b == null : a.equals(b);
	}


	@Override
	public boolean isCompatible(Element other)
	{
		return other instanceof Scheduled && getParameter().equals(other.getParameter());
	}


	@Override
	public String getGroup()
	{
		return null;
	}


	@Override
	public String getParameter()
	{
		// Concatenation turns a null e-mail into the text null, so two attendees without an e-mail
		// still get the same parameter.
		return "org.dmfs.sync.entities.calendar.SyncAttendee" + email;
	}


	@Override
	public int getCount()
	{
		return 1;
	}


	@Override
	public boolean isValid()
	{
		return true;
	}


	@Override
	public Integer getStart()
	{
		return relationship;
	}


	@Override
	public Integer getEnd()
	{
		return status;
	}


	@Override
	public Integer getDuration()
	{
		return type;
	}


	@Override
	public String getLocation()
	{
		return email;
	}


	@Override
	public String getSummary()
	{
		return name;
	}
}
