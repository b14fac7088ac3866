/*
 * Altitude report event that serializes itself to a JSON object and matches another event only by
 * altitude.
 */
package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

public class AltitudeEvent extends ADSBEvent {
	
	public static enum UNITS {
		UNIT_FEET, 
		UNIT_METERS
	};
	
	public int altitude;
	public UNITS unit = UNITS.UNIT_FEET;

	@Override
	public String toString() {
		return "";
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("type", "altitude_event");
		// Integer division, so a timestamp of 1500 becomes 1.
		result.put("timestamp", timestamp/1000);
		result.put("altitude", altitude);
		// Any unit other than feet is written as metres.
		result.put("unit", unit == UNITS.UNIT_FEET ? "ft" : "m");
		return result;
	}

	@Override
	public boolean isEqual(ADSBEvent InputEvent) {
		if(InputEvent instanceof AltitudeEvent) {
			AltitudeEvent ae = (AltitudeEvent)InputEvent;
			// Unit and timestamp are not compared.
			if(ae.altitude == altitude) {
				return true;
			}
		}
		return false;
	}

}
