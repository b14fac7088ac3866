/*
 * Flight-number event that serializes to JSON and treats another flight event as equal when their
 * number strings match exactly.
 */
package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

public class FlightEvent extends ADSBEvent {

	public String number;

	@Override
	public String toString() {
		return String.format("Flight#: %s", number);
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("type", "flight_event");
		// Integer division drops any remainder.
		result.put("timestamp", timestamp/1000);
		result.put("number", number);
		return result;
	}

	@Override
	public boolean isEqual(ADSBEvent InputEvent) {
		if(InputEvent instanceof FlightEvent) {
			FlightEvent fe = (FlightEvent)InputEvent;
			// Throws NullPointerException if either number is null; timestamps are ignored.
			if(fe.number.compareTo(number) == 0) {
				return true;
			}
		}
		return false;
	}
	
}
