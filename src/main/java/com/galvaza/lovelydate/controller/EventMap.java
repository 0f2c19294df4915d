/*
 * Indexes events by day for the calendar views. update rebuilds a sparse map from date signature
 * to DayEvents and files each event under every day it covers. DayEvents keeps all-day and timed
 * events in separate lists so that lookups can prefer all-day entries, and getClosestEvent picks
 * the one event to feature for a day relative to a given time.
 */
package com.galvaza.lovelydate.controller;

import android.util.SparseArray;

import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.utils.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventMap {
	
	public static final EventMap DUMMY = new EventMap();

	public static class DayEvents {
		
		private final int signature;
		
		private final List<Event> events;
		private final List<Event> allDayEvents;
		
		/**
		 * The constructor always adds one event, so a DayEvents is never empty and getFirstEvent
		 * and getClosestEvent can read index 0 of one of the lists.
		 */
		public DayEvents(int signature, Event event) {
			this.events = new ArrayList<Event>();
			this.allDayEvents = new ArrayList<Event>();
			this.signature = signature;
			add(event);
		}
		
		public int getSignature() {
			return signature;
		}
		
		public List<Event> getEvents() {
			// All-day events come first in the combined copy, the same preference getFirstEvent
			// uses.
			List<Event> e = new ArrayList<Event>(getEventCount());
			e.addAll(allDayEvents);
			e.addAll(events);
			return e;
		}
		
		public int getEventCount() {
			return events.size() + allDayEvents.size();
		}
		
		public void add(Event event) {
			if(event.mAllDay) {
				allDayEvents.add(event);
			} else {
				events.add(event);
			}
		}
		
		public Event getFirstEvent() {
			return allDayEvents.isEmpty()?events.get(0):allDayEvents.get(0);
		}
		
		/**
		 * Returns a timed event running at now, else the next one starting after now, scanning in
		 * insertion order. The first all-day event is returned instead when now falls before the
		 * first timed event or after the last, or when no timed event runs at or follows now. A
		 * lone timed event is returned only if there is no all-day event, whatever the time.
		 * Example: with timed events 9-10 and 11-12 and no all-day ones, now at 9:30 returns 9-10
		 * and now at 10:30 returns 11-12.
		 */
		public Event getClosestEvent(long now) {
			int cnt = events.size();
			Event closestEvent = null;
			if (cnt == 0) {
				closestEvent = allDayEvents.get(0);
			} else {
				int adCnt = allDayEvents.size();
				Event upcomingEvent = events.get(0);
				if (cnt == 1 || now < upcomingEvent.mStartTime) {
					// default upcoming event
					if (adCnt != 0) {
						closestEvent = allDayEvents.get(0);
					} else {
						closestEvent = upcomingEvent;
					}
				} else if(now > events.get(cnt - 1).mEndTime){ // compare with the last Event
					if (adCnt != 0) {
						closestEvent = allDayEvents.get(0);
					} else {
						closestEvent = events.get(cnt - 1);
					}
				} else {
					// compare between events
					closestEvent = events.get(0);
					for (int i = 1; i < cnt; ++i) {
						if (closestEvent.mStartTime <= now 
								&& closestEvent.mEndTime >= now) { // current event
							return closestEvent;
						} else {
							upcomingEvent = events.get(i);
							if (now < upcomingEvent.mStartTime) { // upcoming event
								return upcomingEvent;
							} else {
								closestEvent = upcomingEvent;
							}
						}
					}
					// the last event may be the one running
					if (closestEvent.mStartTime <= now && closestEvent.mEndTime >= now) {
						return closestEvent;
					}
					// default the last one
					if (adCnt != 0) {
						closestEvent = allDayEvents.get(0);
					}
				}
			}
			return closestEvent;
		}
	}
	
	private final SparseArray<DayEvents> mEvents;
	private int mCount;
	
	public EventMap() {
		mEvents = new SparseArray<EventMap.DayEvents>();
	}
	
	/**
	 * Clears the previous content first, so each call replaces the map rather than merging into
	 * it.
	 */
	public void update(List<Event> events) {
		mEvents.clear();
		mCount = 0;
		final Calendar scal = Calendar.getInstance();
		final Calendar ecal = Calendar.getInstance();
		for(final Event event : events) {
			scal.setTimeInMillis(event.mStartTime);
			int ssig = CalendarUtils.getDateSignature(scal);
			// An end time of 0 files the event under its start day only.
			if(event.mEndTime == 0) {
				addEvent(ssig, event);
			} else {
				ecal.setTimeInMillis(event.mEndTime);
				int esig = CalendarUtils.getDateSignature(ecal);
				// Walks one day at a time from the start day to the end day inclusive, which
				// relies on signatures increasing with the date. Example: an event running from
				// the 30th of one month to the 1st of the next is added under three days.
				for(; ssig <= esig; ssig = CalendarUtils.getDateSignature(scal)) {
					addEvent(ssig, event);
					scal.add(Calendar.DAY_OF_MONTH, 1);
				}
			}
		}
	}

	private void addEvent(int ssig, final Event event) {
		DayEvents dEvents = mEvents.get(ssig);
		if(dEvents == null) {
			dEvents = new DayEvents(ssig, event);
			mEvents.put(ssig, dEvents);
		} else {
			dEvents.add(event);
		}
		// mCount counts day entries, so a three-day event adds three to it, while size counts
		// distinct days.
		mCount++;
	}

	public DayEvents get(int signature) {
		return mEvents.get(signature);
	}

	public int size() {
		return mEvents.size();
	}
	
	
}
