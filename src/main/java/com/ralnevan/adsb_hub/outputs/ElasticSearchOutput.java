/*
 * Periodically pushes recently seen airplanes to Elasticsearch through its bulk endpoint. Start
 * reads host and params, then launches a worker thread that wakes every second and, once the
 * interval has passed, asks the controller for airplanes. It keeps those heard within the last
 * minute, adds registration data and builds update/upsert pairs for a monthly index. The request
 * goes to one comma-separated host at a time, rotating between them. Stop raises the shared stop
 * flag and waits briefly for the worker to end.
 */
package com.ralnevan.adsb_hub.outputs;

import com.ralnevan.adsb_hub.domain.AircraftItem;
import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IOutput;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;

import org.json.simple.JSONObject;

public class ElasticSearchOutput extends IOutput {
    public final static String TYPE = "elasticsearch";
    private IAirplaneController controller;
    private long lastTimestamp = 0;
    private Thread worker;
    private boolean stop;
    /**
     * Filled from host in Start; currentIndex picks which entry receives the next bulk request.
     */
    private String[] urls;
    private int currentIndex = 0;
    private String protocol = "http";
    private String indexPrefix = "default";
    private String user = null;
    private String password = null;
    /**
     * Milliseconds; the "interval" param overrides it in seconds.
     */
    private long intervalBetweenCycles = 30000;

    public ElasticSearchOutput() {
        this.type = TYPE;
        this.params = new HashMap<>();
    }

    @Override
    public boolean setAirplaneController(IAirplaneController controller) {
        this.controller = controller;
        return true;
    }

    @Override
    public IAirplaneController getAirplaneController() {
        return this.controller;
    }

    @Override
    public boolean hasClient() {
        return true;
    }

    @Override
    public boolean Start() {
        this.lastTimestamp = System.currentTimeMillis();
        // host must be non-null; "a,b" yields two targets that share the same port.
        urls = host.split(",");
        protocol = params.get("protocol");
        if(protocol == null || protocol.length() == 0) {
            protocol = "http";
        }
        indexPrefix = params.get("index");
        if(indexPrefix == null || indexPrefix.length() == 0) {
            indexPrefix = "default";
        }
        user = params.get("user");
        password = params.get("password");
        if(params.containsKey("interval")) {
            String s = params.get("interval");
            try {
                // "10" gives 10000 ms; on a parse error the current value is kept.
                intervalBetweenCycles = Long.parseLong(s) * 1000;
            }
            catch (NumberFormatException nfe) {
                System.out.println("Interval value for rest output is not correct, using 30 seconds instead");
            }
        }

        // Cleared so a worker started after an earlier Stop runs its loop.
        stop = false;

        worker = new Thread() {
            @Override
            public void run() {
                // Zero makes the first pass publish at once, since now minus zero exceeds any
                // interval.
                long lastCycle = 0;
                byte mode = 0;
                if(params.containsKey("mode")) {
                    // A value that is not a byte throws here, outside the loop's try, and ends the
                    // thread.
                    mode = Byte.parseByte(params.get("mode"));
                }

                while (!stop) {
                    long newCycle = System.currentTimeMillis();
                    // The loop polls every second, so cycles start up to one second after the
                    // interval elapses.
                    if (newCycle - lastCycle > intervalBetweenCycles) {
                        lastCycle = newCycle;
                        long requestTimestamp = System.currentTimeMillis();

                        LocalDate date = LocalDate.now(ZoneOffset.UTC);
                        // The month is not zero-padded: prefix "adsb" in the seventh month gives
                        // "adsb-<year>.7".
                        String indexName = String.format("%s-%d.%d", indexPrefix, date.getYear(), date.getMonthValue());

                        try {
                            Airplane[] airplanes = controller.getAirplanesByType(
                                    mode, (byte) 0x0, "", 0);
                            if(airplanes != null && airplanes.length > 0) {
                                StringBuilder sb = new StringBuilder();

                                for(Airplane a : airplanes) {
                                    // Only airplanes whose last event is under 60 s older than
                                    // this cycle's start are sent.
                                    if (requestTimestamp - a.getLastEventTimestamp() < 60000L) {
                                        JSONObject json = a.getElasticSearchJson();
                                        AircraftItem ai = controller.getAircraftItem(a.getIcao());
                                        if(ai != null) {
                                            json.put("registration", ai.registration);
                                            json.put("type", ai.type);
                                            json.put("operator", ai.operator);
                                        }

                                        // An id of icao plus timestamp makes a resent position
                                        // update the same document instead of duplicating it.
                                        String elasticId = String.format("%s_%d", (String)json.get("icao"), (Long)json.get("timestamp"));
                                        // The bulk body pairs each action line with its document
                                        // line, each ending in a newline.
                                        sb.append(String.format("{ \"update\" : {\"_id\" : \"%s\", \"_index\" : \"%s\" } }\n", elasticId, indexName));
                                        sb.append(String.format("{ \"doc\" : %s, \"doc_as_upsert\" : true }\n", json.toJSONString()));
                                    }
                                }

                                // No request is made when no airplane qualifies, and the host
                                // rotation then does not advance.
                                if(sb.length() > 0) {
                                    String url = String.format("%s://%s:%d/_bulk", protocol, urls[currentIndex], port);
                                    controller.executePost(name, null, user, password, url, sb.toString());

                                    currentIndex++;
                                    if (currentIndex >= urls.length) {
                                        currentIndex = 0;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // A failing cycle is only printed; lastCycle was already set, so the
                            // next attempt waits a full interval.
                            ex.printStackTrace();
                        }
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt only skips the rest of this sleep; the loop ends solely
                        // through the stop flag.
                        e.printStackTrace();
                    }
                }
                System.out.println("[STOP] Thread for ElasticSearchOutput has been finished");
            }
        };
        worker.start();

        return true;
    }

    @Override
    public boolean Stop() {
        if(this.worker != null) {
            if (this.worker.isAlive()) {
                // The worker sees the flag after at most one sleep, so the five-second join
                // normally suffices; the reference is dropped either way.
                this.stop = true;
                try {
                    this.worker.join(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            this.worker = null;
        }
        this.lastTimestamp = 0;

        return true;
    }
}
