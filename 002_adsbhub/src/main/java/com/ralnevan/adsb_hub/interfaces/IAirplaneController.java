package com.ralnevan.adsb_hub.interfaces;

import com.ralnevan.adsb_hub.domain.AircraftItem;
import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.AirportItem;
import com.ralnevan.adsb_hub.domain.JsonEvents;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;

/**
 * Source of airplane data for the outputs: they poll it for airplanes and aircraft details and
 * send their HTTP posts through it.
 */
public interface IAirplaneController {
    ArrayList<IGeoEventHandler> getGeoEventHandlers();
    void addGeoEventHandler(IGeoEventHandler h);
    JSONArray getFeedInfo();
    void setFeedInfo(JSONArray ja);
    String getIcao24ByTail(String tail);
    Airplane getAirplane(int icao, int limit, boolean cachedInterval, boolean returnBaseMessage, String outputName);
    Airplane[] getAirplanesByType(byte msgType, byte mode, String flset, int cacheInterval);
    JsonEvents getJsonEvents(long lastTimestamp);
    AircraftItem getAircraftItem(int icao);
    /**
     * Callers pass null headers, user and password when they are not needed, and treat a null
     * return as no response body.
     */
    String executePost(String name, HashMap<String, String> headers, String user, String password, String targetURL, String urlParameters);
    Boolean setAirportIcao(String icaoCode);
    AirportItem getCurrentAirportItem();
}
