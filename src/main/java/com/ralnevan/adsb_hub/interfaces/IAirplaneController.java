/*
 * Declares the controller contract used by the inputs: airplane lookup or creation by an integer
 * icao value, airplane lists by type, JSON event batches since a timestamp, feed info, geo-event
 * handlers, the current airport, an HTTP POST helper and a smart-watch port.
 */
package com.ralnevan.adsb_hub.interfaces;

import com.ralnevan.adsb_hub.domain.AircraftItem;
import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.AirportItem;
import com.ralnevan.adsb_hub.domain.JsonEvents;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;

public interface IAirplaneController {
    public ArrayList<IGeoEventHandler> getGeoEventHandlers();
    public void addGeoEventHandler(IGeoEventHandler handler);
    public JSONArray getFeedInfo();
    public void setFeedInfo(JSONArray feedInfo);
    public String getIcao24ByTail(String tail);
    public Airplane getAirplane(int icao, int df, boolean create, boolean touch, String color);
    public Airplane[] getAirplanesByType(byte type, byte filter, String airport, int cacheInterval);
    public JsonEvents getJsonEvents(long lastTimestamp);
    public AircraftItem getAircraftItem(int icao);
    public String executePost(String name, HashMap<String, String> headers, String user, String password, String targetURL, String body);
    public Boolean setAirportIcao(String airport_icao);
    /**
     * OpenSkyInput treats a null result as no airport selected and skips its request for that
     * round.
     */
    public AirportItem getCurrentAirportItem();
    void setSmartWatchPort(int smartWatchPort);
    int getSmartWatchPort();
}
