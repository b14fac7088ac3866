/*
 * Contract for processing an airplane's geo event and returning a JSON object.
 */
package com.ralnevan.adsb_hub.interfaces;

import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.GeoEvent;

import org.json.simple.JSONObject;

public interface IGeoEventHandler {
    boolean Process(Airplane a, GeoEvent ge);
    JSONObject getJson();
}
