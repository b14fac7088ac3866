/*
 * Holds a horizontal speed and an optional vertical speed. toJson writes a speed_event with the
 * timestamp divided by 1000 and adds vertical only when isVerticalValid is set. isEqual compares
 * the three speed fields and ignores the timestamp.
 */
package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

public class SpeedEvent extends ADSBEvent {
	public double vertical;
	public double horizontal;
	public boolean isVerticalValid;

	@Override
	public String toString() {
		return "";
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("type", "speed_event");
		result.put("timestamp", this.timestamp / 1000);
		result.put("horizontal", this.horizontal);
		if (this.isVerticalValid) {
			result.put("vertical", this.vertical);
		}

		return result;
	}

	@Override
	public boolean isEqual(ADSBEvent event) {
		if (event instanceof SpeedEvent) {
			SpeedEvent se = (SpeedEvent)event;
			if (se.horizontal == this.horizontal && se.isVerticalValid == this.isVerticalValid && se.vertical == this.vertical) {
				return true;
			}
		}

		return false;
	}
}
