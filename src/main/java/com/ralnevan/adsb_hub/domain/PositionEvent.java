/*
 * Position event carrying integer latitude and longitude, serialized to JSON and matched against
 * another position event by both coordinates.
 */
package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

public class PositionEvent extends ADSBEvent {
	
    public long longitude;
    public long latitude;
    public boolean isEven;

	@Override
	public String toString() {
		return "";
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("type", "position_event");
		result.put("timestamp", timestamp);
		// Coordinates are widened to double in the JSON, so 5 becomes 5.0.
		result.put("latitude", (double)latitude);
		result.put("longitude", (double)longitude);
		return result;
	}

	@Override
	public boolean isEqual(ADSBEvent InputEvent) {
		if(InputEvent instanceof PositionEvent) {
			PositionEvent pe = (PositionEvent)InputEvent;
			// Both coordinates must match; isEven and timestamp are ignored.
			if((pe.latitude == latitude) && (pe.longitude == longitude)) {
				return true;
			}
		}
		return false;
	}

}
