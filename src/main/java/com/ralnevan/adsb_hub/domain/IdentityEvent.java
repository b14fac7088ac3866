/*
 * Squawk-code event that serializes to JSON and equals another identity event when the squawk
 * integers match.
 */
package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

public class IdentityEvent extends ADSBEvent{
    
	public int squawk;
	
	@Override
	public String toString() {
		// Prints decimal digits with no zero padding, so 7 prints as Squawk: 7.
		return String.format("Squawk: %d", squawk);
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("type", "identity_event");
		// Integer division drops the remainder.
		result.put("timestamp", timestamp/1000);
		result.put("squawk", squawk);
		return result;
	}

	@Override
	public boolean isEqual(ADSBEvent InputEvent) {
		if(InputEvent instanceof IdentityEvent) {
			IdentityEvent ie = (IdentityEvent)InputEvent;
			if(ie.squawk == squawk) {
				return true;
			}
		}
		return false;
	}
	
}
