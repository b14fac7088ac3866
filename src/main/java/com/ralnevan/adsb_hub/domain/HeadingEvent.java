/*
 * Heading event that serializes its heading to JSON and matches another heading event by that
 * value alone.
 */
package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

public class HeadingEvent extends ADSBEvent {

	public boolean isValid = false;
    public double heading = 0;

	@Override
	public String toString() {
		return "";
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("type", "heading_event");
		// Integer division, so 2999 becomes 2.
		result.put("timestamp", timestamp/1000);
		result.put("heading", heading);
		return result;
	}

	@Override
	public boolean isEqual(ADSBEvent InputEvent) {
		if(InputEvent instanceof HeadingEvent) {
			HeadingEvent he = (HeadingEvent)InputEvent;
			// Exact double comparison: 90.0 and 90.0000001 count as different.
			if(he.heading == heading) {
				return true;
			}
		}
		return false;
	}
	
}
