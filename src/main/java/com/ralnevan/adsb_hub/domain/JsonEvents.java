/*
 * Pairs a JSON object of events with a supplied latest-event timestamp, both stored as given.
 */
package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

public class JsonEvents {

	public JSONObject events;
	public long latestEventTimestamp;
	
	public JsonEvents(JSONObject InputJsonObject, long latestTS) {
		events = InputJsonObject;
		latestEventTimestamp = latestTS;
	}
}
