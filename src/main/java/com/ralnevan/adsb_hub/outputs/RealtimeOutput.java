/*
 * Periodically pushes a snapshot of recently active airplanes to a configured endpoint. Start
 * builds the target from the inherited host, port and "url" parameter, reads an optional
 * "interval" in seconds, and launches one background thread. That thread asks the controller for
 * airplanes, keeps those heard in the last minute, wraps them in a JSON object and hands it to the
 * controller's executePost. Stop raises the volatile flag the thread polls and waits for it to
 * end.
 */
package com.ralnevan.adsb_hub.outputs;

import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IOutput;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RealtimeOutput extends IOutput {
    public final static String TYPE = "realtime";
    private IAirplaneController controller;

    private long lastTimestamp = 0;
    private Thread worker;
    /**
     * Written by Stop on the caller's thread and read by the worker loop; volatile so the worker
     * sees the change.
     */
    private volatile boolean stop;
    private String url;
    private long intervalBetweenCycles = 30000;

    public RealtimeOutput() {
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
        this.lastTimestamp = System.currentTimeMillis();

        // With host "h", port 80 and url "p" this gives "h:80/p"; it is fixed once per Start.
        this.url = String.format("%s:%d/%s", this.host, this.port, this.params.get("url"));

        if (this.params.containsKey("interval")) {
            String s = this.params.get("interval");
            try {
                long t = Long.parseLong(s);
                // The parameter is in seconds, so "10" becomes 10000 ms; an unparsable value
                // leaves the previous interval in place.
                intervalBetweenCycles = t * 1000;
            } catch (NumberFormatException nfe) {
                System.out.println("Interval value for rest output is not correct, using 30 seconds instead");
            }
        }

        this.stop = false;

        worker = new Thread() {

            @Override
            public void run() {
                // Starting at 0 makes the first check pass at once, so the first post goes out
                // right after Start rather than one interval later.
                long lastCycle = 0;
                byte mode = 0;
                if (params.containsKey("mode"))
                    try {
                        mode = Byte.parseByte(params.get("mode"));
                    } catch (NumberFormatException nfe) {
                        System.out.println("Mode value for realtime output is not correct, using 0 instead");
                    }
                while (!stop) {
                    long newCycle = System.currentTimeMillis();
                    // The loop ticks once a second, so a post happens on the first tick after the
                    // interval has passed; with 10000 ms, posts are about 10 to 11 seconds apart.
                    if (newCycle - lastCycle > intervalBetweenCycles) {
                        lastCycle = newCycle;
                        long requestTimestamp = System.currentTimeMillis();
                        try {
                            Airplane[] airplanes = controller.getAirplanesByType(mode, (byte) 0, "", 0);
                            if (airplanes!=null && airplanes.length>0) {
                                JSONArray array = new JSONArray();

                                for (Airplane a : airplanes) {
                                    // Keeps only airplanes heard in the last 60 s: if requested at
                                    // 100000, an event at 45000 (55000 ago) stays and one at 30000
                                    // (70000 ago) is dropped.
                                    if (requestTimestamp - a.getLastEventTimestamp() < 60000) {
                                        JSONObject json = a.getJson(false);
                                        array.add(json);
                                    }
                                }

                                if (array.size() > 0) {
                                    JSONObject result = new JSONObject();
                                    result.put("client", "RealADSB");
                                    if (params.containsKey("user_key")) {
                                        result.put("user_key", params.get("user_key"));
                                    }
                                    result.put("airplanes", array);
                                    controller.executePost(RealtimeOutput.this.name, null, null, null, url, result.toJSONString());
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("[STOP] Thread for RealtimeOutput has been finished");
            }
        };

        worker.start();

        return true;
    }

    /**
     * Waits at most 5 s for the worker, which rechecks the flag after each 1 s sleep. The
     * reference is cleared so a later Start creates a fresh thread.
     */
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
        this.lastTimestamp = 0;
        return true;
    }
}
