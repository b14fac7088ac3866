/*
 * Runs a background thread that roughly every ten seconds picks the nearest airplane that has a
 * recent, non-zero position, measured from the configured latitude and longitude. It posts that
 * airplane to the clock's push URL as a single-frame JSON body through the controller's
 * executePost. setAirplaneController must be called before Start, because the worker reads the
 * controller on every cycle. Start and Stop share the stop flag: Start clears it and launches the
 * worker, and Stop sets it and waits for the thread. Settings come from the inherited params,
 * host, port and name.
 */
package com.ralnevan.adsb_hub.outputs;

import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.AirplaneWithDistance;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Every cycle, pushes the nearest airplane heard in the last 60 seconds to a LaMetric smart
 * clock's local push address on host, as one frame.
 */
public class LametricOutput extends IOutput {
    public final static String TYPE = "lametric";
    public final static String PUSH_PATH = "/api/v1/dev/widget/update/com.lametric.adsb_hub";
    private IAirplaneController controller;

    private Thread worker;
    private boolean stop;
    /**
     * Minimum gap in milliseconds between pushes. The worker checks it once a second and needs
     * strictly more than 10000 to pass, so after a push at t=0 the checks near 1000 through 10000
     * fail and the next push starts near t=11000.
     */
    private long intervalBetweenCycles = 10000;

    public LametricOutput() {
        this.type = TYPE;
        // Starts empty, so whoever configures the output must put latitude and longitude here
        // before Start, or Start fails.
        params = new HashMap<String, String>();
    }

    /**
     * The worker dereferences this on every cycle. If it is still null, each cycle's
     * NullPointerException lands in the catch and is printed.
     */
    public boolean setAirplaneController(IAirplaneController controller) {
        this.controller = controller;
        return true;
    }

    public IAirplaneController getAirplaneController() {
        return this.controller;
    }

    @Override
    public boolean hasClient() {
        return true;
    }

    public boolean Start() {
        // Parsed once and captured by the worker, so later changes to params do not reach a
        // running worker.
        final double latitude;
        final double longitude;
        try {
            latitude = Double.parseDouble(params.get("latitude"));
            longitude = Double.parseDouble(params.get("longitude"));
        } catch (Exception ex) {
            System.out.println("Latitude or longitude value for lametric output is not correct");
            return false;
        }
        // The clock's local push port is 8080 unless the config gives one.
        final String url = String.format("http://%s:%d%s", host, port == null ? 8080 : port.intValue(), PUSH_PATH);
        // Built once and reused for every post. A missing access_token key puts a null value under
        // the header name.
        final HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Access-Token", params.get("access_token"));

        // Cleared before the thread starts, so a Start after Stop runs a new worker instead of one
        // that exits at once.
        this.stop = false;

        worker = new Thread() {

            @Override
            public void run() {
                // Zero makes the first check pass immediately, so the first push goes out as soon
                // as the thread runs.
                long lastCycle = 0;
                while (!stop) {
                    long newCycle = System.currentTimeMillis();
                    if (newCycle - lastCycle > intervalBetweenCycles) {
                        lastCycle = newCycle;
                        try {
                            ArrayList<AirplaneWithDistance> list = new ArrayList<AirplaneWithDistance>();
                            // These are the arguments the tests use to list every airplane with no
                            // cache interval, so each cycle sees the current set.
                            for (Airplane a : controller.getAirplanesByType((byte) 0, (byte) 0, "", 0)) {
                                // Keeps airplanes whose last event is under 60000 ms old and whose
                                // position is not 0,0. An airplane with no fix yet reads 0,0 and
                                // is skipped.
                                if (newCycle - a.getLastEventTimestamp() < 60000 && (a.getLatitude() != 0 || a.getLongitude() != 0)) {
                                    list.add(new AirplaneWithDistance(a, GeoEventOutput.distanceV(latitude, longitude, a.getLatitude(), a.getLongitude())));
                                }
                            }
                            if (list.size() > 0) {
                                // Ordered by AirplaneWithDistance's natural order; the first
                                // element is the one reported.
                                Collections.sort(list);
                                AirplaneWithDistance nearest = list.get(0);
                                Airplane a = nearest.getAirplane();
                                // Without a flight number, the 24-bit address is shown as six
                                // upper-case hex digits, e.g. 0x4840D6 gives "4840D6".
                                String flight = a.getFlightNumber().length() > 0 ? a.getFlightNumber() : String.format("%06X", a.getIcao());
                                JSONObject frame = new JSONObject();
                                // Flight "KLM1023", altitude 3000 and a distance of 2.46 give the
                                // text "KLM1023 3000ft 2.5mi".
                                frame.put("text", String.format("%s %dft %.1fmi", flight, a.getAltitude(), nearest.getDistance()));
                                JSONArray frames = new JSONArray();
                                frames.add(frame);
                                JSONObject result = new JSONObject();
                                result.put("frames", frames);
                                // User and password are null, so only the X-Access-Token header
                                // goes along. The output's name is passed as executePost's first
                                // argument.
                                controller.executePost(LametricOutput.this.name, headers, null, null, url, result.toJSONString());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    try {
                        // One-second steps let the worker notice the stop flag within about a
                        // second, unless a post is still running.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("[STOP] Thread for LametricOutput has been finished");
            }
        };

        worker.start();

        return true;
    }

    public boolean Stop() {
        // Sets the flag only for a live worker and waits at most five seconds. It then drops the
        // reference whether or not the thread has ended, and answers true in every case.
        if (worker != null) {
            if (worker.isAlive()) {
                stop = true;
                try {
                    worker.join(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            worker = null;
        }
        return true;
    }
}
