package com.galvaza.lovelydate.facebook;

import com.facebook.model.GraphObject;

/**
 * The Facebook SDK backs this interface with event JSON, so each getter and setter pair reads or
 * writes one event property. Start time, end time and time zone stay as the raw strings the Graph
 * API returns and are never parsed here.
 */
public interface GraphEvent extends GraphObject {
    
    /**
     * @return The event's id
     */
    public String getId();

    /**
     * @param id 
     *      Id of the event
     */
    public void setId(String id);

    /**
     * @return Name of the event
     */
    public String getName();

    /**
     * @param name 
     *      Name of the event
     */
    public void setName(String name);

    /**
     * @return Start time of the event
     */
    public String getStartTime();

    /**
     * @param startTime 
     *      Start time of the event
     */
    public void setStartTime(String startTime);

    /**
     * @return The event end time
     */
    public String getEndTime();

    /**
     * @param endTime 
     *      The event end time
     */
    public void setEndTime(String endTime);

    /**
     * @return Location of the event
     */
    public String getLocation();

    /**
     * @param location 
     *      Location of the event
     */
    public void setLocation(String location);

    /**
     * @return rsvp status of user of this event
     */
    public String getRsvpStatus();

    /**
     * @param rsvpStatus rsvp status of user of this event
     */
    public void setRsvpStatus(String rsvpStatus);
    
    /**
     * @return time zone of the event
     */
    public String getTimezone();
    
    /**
     * @param timezone time zone of the event
     */
    public void setTimezone(String timezone);
}
