/*
 * Periodically forwards new airplane events to a configured endpoint, using a timestamp cursor so
 * each cycle asks only for events newer than the last batch. Start sets the cursor to the current
 * time, builds the target from host, port and the "url" parameter, and launches a worker thread.
 * That thread polls the controller, tags a non-empty "airplanes" batch with a client name and an
 * optional user key, and hands the JSON to executePost. Stop ends the thread and resets the
 * cursor.
 */
package com.ralnevan.adsb_hub.outputs;

import com.ralnevan.adsb_hub.domain.JsonEvents;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IOutput;

import java.util.HashMap;

import org.json.simple.JSONArray;

public class RestOutput extends IOutput {
    public final static String TYPE = "rest";
    private IAirplaneController controller;

    /**
     * This cursor is passed to getJsonEvents and is shared between Start, Stop and the worker
     * thread.
     */
    private long lastTimestamp = 0;
    private Thread worker;
    private volatile boolean stop;
    private String url;
    private long intervalBetweenCycles = 30000;

    public RestOutput() {
        this.type = TYPE;
        params = new HashMap<String, String>();
    }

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
        // After a start, only events later than this moment are sent.
        this.lastTimestamp = System.currentTimeMillis();

        this.url = String.format("%s:%d/%s", this.host, this.port, this.params.get("url"));

        if (this.params.containsKey("interval")) {
            String s = this.params.get("interval");
            try {
                long t = Long.parseLong(s);
                // Converts seconds to milliseconds: "5" gives 5000.
                intervalBetweenCycles = t * 1000;
            } catch (NumberFormatException nfe) {
                System.out.println("Interval value for rest output is not correct, using 30 seconds instead");
            }
        }

        this.stop = false;

        worker = new Thread() {

            @Override
            public void run() {
                // Zero lets the first cycle run immediately.
                long lastCycle = 0;
                while (!stop) {
                    long newCycle = System.currentTimeMillis();
                    if (newCycle - lastCycle > intervalBetweenCycles) {
                        try {
                            lastCycle = newCycle;
                            JsonEvents events = controller.getJsonEvents(lastTimestamp);
                            if (events != null) {
                                // The cursor moves to the batch's latest event timestamp even when
                                // nothing is posted, so those events are not requested again.
                                lastTimestamp = events.latestEventTimestamp;
                                if (events.events != null) {
                                    if (events.events.containsKey("airplanes")) {
                                        JSONArray array = (JSONArray) events.events.get("airplanes");
                                        if (array.size() > 0) {
                                            // These keys are added to the same map that holds the
                                            // airplanes array, so they travel together in one JSON
                                            // body.
                                            events.events.put("client", "RealADSB");
                                            if (params.containsKey("user_key")) {
                                                events.events.put("user_key", params.get("user_key"));
                                            }
                                            controller.executePost(RestOutput.this.name, null, null, null, url, events.events.toJSONString());
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // The error is printed and the loop keeps running.
                            ex.printStackTrace();
                        }
                    }
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println(String.format("[STOP] Thread for %s has been finished", RestOutput.this.type));
            }
        };

        worker.start();

        return true;
    }

    public boolean Stop() {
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
        // This is reset to 0 here, but Start sets it to the current time again.
        this.lastTimestamp = 0;
        return true;
    }
}
