package com.ralnevan.adsb_hub.outputs;

import com.ralnevan.adsb_hub.domain.AircraftItem;
import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IOutput;

import java.util.HashMap;

import org.json.simple.JSONObject;

/**
 * Polls the controller every 30 s and posts a notification when an airplane keeps squawking 7500,
 * 7600 or 7700 for more than 30 s.
 */
public class APNOutput extends IOutput {
    private IAirplaneController controller;
    public final static String TYPE = "apn";
    private long lastTimestamp = 0;
    private Thread worker;
    private boolean stop;
    private long intervalBetweenCycles = 30000;
    /**
     * Maps ICAO24 to the time its emergency squawk was first seen. Only the worker thread reads or
     * writes it.
     */
    private HashMap<Integer, Long> firstDetected = new HashMap<>();


    public APNOutput() {
        this.type = TYPE;
        this.params = new HashMap<>();
    }

    @Override
    public boolean setAirportController(IAirplaneController controller) {
        this.controller = controller;

        return true;
    }

    @Override
    public IAirplaneController getAirportController() {
        return this.controller;
    }

    @Override
    public boolean hasClient() {
        return true;
    }

    @Override
    public boolean Start() {
        // result is always true here, so the worker always starts.
        boolean result = true;
        this.lastTimestamp = System.currentTimeMillis();
        final String url = "http://www.apn-service.example/cgi-bin/apn_send.php";

        if (result) {
            stop = false;

            worker = new Thread() {
                @Override
                public void run() {
                    // Starting from 0 makes the first loop pass run a cycle at once.
                    long lastCycle = 0;

                    while (!stop) {
                        long newCycle = System.currentTimeMillis();
                        // The loop wakes every second but does work only once more than
                        // intervalBetweenCycles has passed since the last cycle.
                        if (newCycle - lastCycle > intervalBetweenCycles) {
                            try {
                                lastCycle = newCycle;

                                Airplane[] airplanes = controller.getAirplanesByType((byte) 0x00, (byte) 0X00, "", 0);
                                if(airplanes != null && airplanes.length > 0) {
                                    for(Airplane a : airplanes) {
                                        // Only airplanes heard in the last 60 s count; stale
                                        // entries neither start nor clear a detection.
                                        if (newCycle - a.getLastEventTimestamp() < 60000L) {
                                            int squawk = a.getSquawk();
                                            Integer icao24 = a.getIcao();
                                            // Any other squawk drops the record, so a later
                                            // emergency has to wait the full 30 s again.
                                            if (squawk == 7500 || squawk == 7600 || squawk == 7700) {
                                                // The first sighting only records the time, so an
                                                // alert needs a later cycle. Example: first seen at
                                                // t=0, next cycle at about t=31 s, dTime 31000 >
                                                // 30000, so it notifies.
                                                if (!firstDetected.containsKey(icao24)) {
                                                    firstDetected.put(icao24, newCycle);
                                                } else {
                                                    long firstTime = firstDetected.get(icao24);
                                                    long dTime = newCycle - firstTime;
                                                    if (dTime > 30000) {
                                                        // This moves the first-seen time an hour ahead,
                                                        // which keeps dTime negative. The next alert for
                                                        // this airplane comes no sooner than 3,630,000 ms
                                                        // (about 60.5 min) later, and only if the squawk
                                                        // persists.
                                                        firstDetected.put(icao24, newCycle + 3600000);
                                                        JSONObject result = new JSONObject();
                                                        result.put("client", "RealADSB");
                                                        if(params.containsKey("user_key")) {
                                                            result.put("user_key", params.get("user_key"));
                                                        }

                                                        // Without aircraft details the message starts with
                                                        // the hex ICAO24 instead, e.g. 0x4CA123 becomes
                                                        // "4CA123".
                                                        AircraftItem ai = controller.getAircraftItem(icao24);
                                                        String message;
                                                        if (ai == null) {
                                                            message = String.format("%06X squawk %d (%s) %s", icao24, squawk, getSquawkDescription(squawk),
                                                                    a.getFlightNumber());
                                                        }
                                                        else {
                                                            message = String.format("%s squawk %d (%s) %s %s", ai.registration, squawk,
                                                                    getSquawkDescription(squawk), a.getFlightNumber(), ai.type);
                                                        }
                                                        result.put("data", message);

                                                        System.out.println(String.format("Send APN: %s", message));
                                                        // The time was already pushed ahead before this
                                                        // post, so a failed post is not retried. The
                                                        // response is only logged.
                                                        String response = controller.executePost(name, null, null, null, url, result.toJSONString());
                                                        if(response != null) {
                                                            System.out.println(String.format("Send APN: %s", response));
                                                        }

                                                        //only one notification per cycle
                                                        break;
                                                    }
                                                }
                                            } else if(firstDetected.containsKey(icao24)) {
                                                //clean old record with emergency
                                                firstDetected.remove(icao24);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // An exception ends only the current cycle; the loop keeps
                                // running.
                                ex.printStackTrace();
                            }
                        }

                        try {
                            // This sleep sets how quickly stop is noticed: within about a second.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    System.out.println(String.format("[STOP] Thread for %s has been finished", type));
                }

                // Returns an empty description for anything other than the three emergency codes.
                private String getSquawkDescription(int squawk) {
                    String description;
                    switch (squawk) {
                        case 7500:
                            description = "Hijack";
                            break;
                        case 7600:
                            description = "Lost Comm";
                            break;
                        case 7700:
                            description = "Emergency";
                            break;
                        default:
                            description = "";
                    }

                    return description;
                }
            };
            worker.start();
        }

        return result;
    }

    @Override
    public boolean Stop() {
        if(this.worker != null) {
            if (this.worker.isAlive()) {
                this.stop = true;
                try {
                    // Waits at most 5 s. A post still in progress can outlast the wait, and the
                    // worker reference is cleared either way.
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
