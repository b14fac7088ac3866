package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

/**
 * Basic abstract class for ADSB event
 *
 */
public abstract class ADSBEvent
{		
	/* Event timestamp */
	public long timestamp;	
	/* Number of occurrencies of that event */
	public int occurencies;
	
	/**
	 * Every event starts stamped with its creation time and an occurrence count of 1.
	 */
	protected ADSBEvent()
	{
		timestamp = System.currentTimeMillis();
		occurencies = 1;		
	}		

	@Override
	public abstract String toString();
	public abstract JSONObject toJson();
	public abstract boolean isEqual(ADSBEvent e);
}
