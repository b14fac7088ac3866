package com.ralnevan.adsb_hub.controllers;

import com.ralnevan.adsb_hub.domain.ADSBEvent;
import com.ralnevan.adsb_hub.domain.AircraftItem;
import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.AirportItem;
import com.ralnevan.adsb_hub.domain.JsonEvents;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IGeoEventHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The one controller shared by every decoder and output: it keeps the airplanes by ICAO address,
 * the aircraft and airport data, the feed info, the geo-event handlers and the smart-watch port, and
 * sends the outputs' HTTP posts.
 */
public class AirplaneController implements IAirplaneController {

    private final ConcurrentHashMap<Integer, Airplane> airplanes = new ConcurrentHashMap<>();
    private boolean recordAllEvents = false;
    private final ArrayList<IGeoEventHandler> geoEventHandlers = new ArrayList<>();
    private JSONArray feedInfo = new JSONArray();
    private int smartWatchPort = 0;

    private final HashMap<Integer, AircraftItem> aircraftItems = new HashMap<>();
    private final HashMap<String, String> icao24ByTail = new HashMap<>();
    private final HashMap<String, AirportItem> airportItems = new HashMap<>();
    private volatile AirportItem currentAirportItem = null;

    private Airplane[] cachedAirplanes = null;
    private long cachedAt = 0;

    public AirplaneController() {
        // aircraft.csv: icao24,registration,type,operator
        for (String[] row : readCsv("/aircraft.csv")) {
            AircraftItem ai = new AircraftItem();
            ai.icao24 = row[0];
            ai.registration = row[1];
            ai.type = row[2];
            ai.operator = row[3];
            aircraftItems.put(Integer.parseInt(ai.icao24, 16), ai);
            icao24ByTail.put(ai.registration, ai.icao24);
        }
        // airports.csv: icao,iata,latitude,longitude
        for (String[] row : readCsv("/airports.csv")) {
            AirportItem item = new AirportItem();
            item.icao = row[0];
            item.iata = row[1];
            item.latitude = Double.parseDouble(row[2]);
            item.longitude = Double.parseDouble(row[3]);
            airportItems.put(item.icao, item);
        }
    }

    /**
     * The rows of a CSV resource without its header line.
     */
    private ArrayList<String[]> readCsv(String resource) {
        ArrayList<String[]> rows = new ArrayList<>();
        try (InputStream is = getClass().getResourceAsStream(resource)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line = br.readLine();
            while ((line = br.readLine()) != null) {
                if (line.trim().length() > 0) rows.add(line.split(",", -1));
            }
        } catch (Exception ex) {
            System.out.println(String.format("Can't read %s: %s", resource, ex.getMessage()));
        }
        return rows;
    }

    /**
     * Airplanes created from now on record every event, not only their positions.
     */
    public void recordAllEvents() {
        recordAllEvents = true;
    }

    @Override
    public ArrayList<IGeoEventHandler> getGeoEventHandlers() {
        return geoEventHandlers;
    }

    @Override
    public void addGeoEventHandler(IGeoEventHandler handler) {
        geoEventHandlers.add(handler);
    }

    @Override
    public JSONArray getFeedInfo() {
        return feedInfo;
    }

    @Override
    public void setFeedInfo(JSONArray feedInfo) {
        this.feedInfo = feedInfo;
    }

    @Override
    public String getIcao24ByTail(String tail) {
        return icao24ByTail.get(tail);
    }

    /**
     * The airplane with this ICAO address; a new one only when create is true. A non-empty color
     * is given to the airplane even when it already exists.
     */
    @Override
    public Airplane getAirplane(int icao, int df, boolean create, boolean touch, String color) {
        Airplane a = create ? airplanes.computeIfAbsent(icao, k -> new Airplane(k, color, recordAllEvents)) : airplanes.get(icao);
        if (a != null) {
            if (touch) a.Touch();
            if (color != null && color.length() > 0) a.setColor(color);
        }
        return a;
    }

    /**
     * Every known airplane; callers filter them by age. With a cache interval the same array is
     * answered until that many seconds have passed.
     */
    @Override
    public synchronized Airplane[] getAirplanesByType(byte type, byte filter, String airport, int cacheInterval) {
        long now = System.currentTimeMillis();
        if (cacheInterval <= 0 || cachedAirplanes == null || now - cachedAt >= cacheInterval * 1000L) {
            cachedAirplanes = airplanes.values().toArray(new Airplane[0]);
            cachedAt = now;
        }
        return cachedAirplanes;
    }

    /**
     * The airplanes with events recorded after lastTimestamp, each with those events, and the
     * newest of their timestamps.
     */
    @Override
    public JsonEvents getJsonEvents(long lastTimestamp) {
        long latest = lastTimestamp;
        JSONArray array = new JSONArray();
        for (Airplane a : airplanes.values()) {
            JSONArray events = new JSONArray();
            ArrayList<ADSBEvent> list = a.getEvents();
            synchronized (list) {
                for (ADSBEvent e : list) {
                    if (e.timestamp > lastTimestamp) {
                        events.add(e.toJson());
                        if (e.timestamp > latest) latest = e.timestamp;
                    }
                }
            }
            if (events.size() > 0) {
                JSONObject json = a.getJson(false);
                json.put("events", events);
                array.add(json);
            }
        }
        JSONObject result = new JSONObject();
        result.put("airplanes", array);
        return new JsonEvents(result, latest);
    }

    @Override
    public AircraftItem getAircraftItem(int icao) {
        return aircraftItems.get(icao);
    }

    /**
     * POSTs the JSON body to the URL and returns the response body, or null on a failure, which is
     * printed with the output's name.
     */
    @Override
    public String executePost(String name, HashMap<String, String> headers, String user, String password, String targetURL, String body) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(targetURL).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) con.setRequestProperty(h.getKey(), h.getValue());
            }
            if (user != null && user.length() > 0) {
                String credentials = user + ":" + (password == null ? "" : password);
                con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            con.setDoOutput(true);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            if (code >= 300) {
                System.out.println(String.format("[%s] POST to %s failed: HTTP %d", name, targetURL, code));
                return null;
            }
            try (InputStream is = con.getInputStream()) {
                return IOUtils.toString(is, StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            System.out.println(String.format("[%s] POST to %s failed: %s", name, targetURL, ex));
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * Makes a known airport code the current airport; an unknown one changes nothing.
     */
    @Override
    public Boolean setAirportIcao(String icaoCode) {
        AirportItem item = airportItems.get(icaoCode.trim().toUpperCase());
        if (item == null) return false;
        currentAirportItem = item;
        return true;
    }

    @Override
    public AirportItem getCurrentAirportItem() {
        return currentAirportItem;
    }

    @Override
    public void setSmartWatchPort(int smartWatchPort) {
        this.smartWatchPort = smartWatchPort;
    }

    @Override
    public int getSmartWatchPort() {
        return smartWatchPort;
    }
}
