/*
 * Watches the controller's aircraft for emergency squawk codes and posts a JSON notification to a
 * fixed URL through the controller's executePost. Start launches a worker thread that polls once a
 * second and runs a check cycle about every 30 seconds. Stop raises the volatile stop flag and
 * joins the worker. The firstDetected map is touched only by the worker and holds per-aircraft
 * timestamps: a code must persist before a notification goes out, and repeats are then held off.
 * The worker reads the controller on every cycle, so a null controller makes each cycle throw,
 * which is logged and retried.
 */
package com.ralnevan.adsb_hub.outputs;

import com.ralnevan.adsb_hub.domain.AircraftItem;
import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IOutput;

import java.util.HashMap;

import org.json.simple.JSONObject;

public class APNOutput  extends IOutput {
    public static final String TYPE = "apn";

    private IAirplaneController controller;

    private long lastTimestamp = 0;
    private Thread worker;
    private volatile boolean stop;
    /**
     * Minimum gap between check cycles in milliseconds. With the one-second sleep in the loop, a
     * cycle actually begins 30 to 31 seconds after the previous one.
     */
    private long intervalBetweenCycles = 30000L;

    /**
     * Keyed by ICAO address. The value is the time a code was first seen, or, after a
     * notification, a time pushed one hour into the future to hold off repeats.
     */
    private HashMap<Integer, Long> firstDetected;

    public APNOutput() {
        this.type = TYPE;
        this.params = new HashMap<>();
        this.firstDetected = new HashMap<Integer, Long>();
    }

    public boolean setAirplaneController(IAirplaneController controller) {
        this.controller = controller;
        return true;
    }

    @Override
    public IAirplaneController getAirplaneController() {
        return controller;
    }


    /**
     * Returns true unconditionally, as there is no connected receiver to check.
     */
    @Override
    public boolean hasClient() {
        return true;
    }

    @Override
    public boolean Start() {
        boolean result = true;

        // Start time
        this.lastTimestamp = System.currentTimeMillis();

        final String url = "http://apn-service.example/cgi-bin/apn_send.php";

        // Start thread

        if(result)
        {
            this.stop = false;

            worker = new Thread() {
                // Maps the three emergency codes to a label; any other code gives an empty string.
                private String getSquawkDescription(int squawk) {
                    String result = "";
                    switch (squawk) {
                        case 7500:
                            result = "Hijack";
                            break;
                        case 7600:
                            result = "Lost Comm";
                            break;
                        case 7700:
                            result = "Emergency";
                            break;
                    }
                    return result;
                }
                public void run() {
                    // Starting at zero makes the first pass run a cycle at once, because any
                    // current time exceeds 30000 ms.
                    long lastCycle = 0;
                    while(!stop)
                    {
                        long newCycle = System.currentTimeMillis();
                        if(newCycle - lastCycle > intervalBetweenCycles)
                        {
                            try
                            {
                                lastCycle = newCycle;

                                // Get new data
                                Airplane[] airplanes = controller.getAirplanesByType((byte) 0, (byte)0, "", 0);

                                if(airplanes != null && airplanes.length > 0)
                                {
                                    for(Airplane a : airplanes) {

                                        // Only airplanes seen within the last 60 seconds
                                        // Emergency squawk must persist for 30 seconds before notifying
                                        if(newCycle - a.getLastEventTimestamp() < 60000) {
                                            int squawk = a.getSquawk();
                                            Integer icao24 = a.getIcao();

                                            if(squawk == 7500 || squawk == 7600 || squawk == 7700) {
                                                // Worked timing: a 7700 first seen in the cycle at
                                                // time t is stored as t. The next cycle, about 31 s
                                                // later, sees a gap over 30000 ms and notifies. If
                                                // the code is gone by then, the entry is removed and
                                                // the wait restarts next time.
                                                if(!firstDetected.containsKey(icao24)) {
                                                    firstDetected.put(icao24, newCycle);
                                                }
                                                else {
                                                    // After notifying, the stored value becomes now plus
                                                    // 3600000, so the gap goes negative. The next
                                                    // notification for an aircraft still squawking then
                                                    // needs more than 3630000 ms, about an hour and half
                                                    // a minute.
                                                    if(newCycle - firstDetected.get(icao24) > 30000) {
                                                        // Suppress repeated notifications for an hour
                                                        firstDetected.put(icao24, newCycle + 3600000);

                                                        // Send notification
                                                        JSONObject result = new JSONObject();
                                                        // The body is a JSON object with a fixed client
                                                        // field, the optional user_key parameter, and the
                                                        // message text under data.
                                                        result.put("client", "RealADSB");
                                                        if(params.containsKey("user_key")) {
                                                            result.put("user_key", params.get("user_key"));
                                                        }
                                                        // Without an aircraft record, the message leads with
                                                        // the six-digit hex ICAO, e.g. 4CA123 squawk 7700
                                                        // (Emergency) followed by the flight number. With a
                                                        // record, it uses the registration and appends the
                                                        // type.
                                                        AircraftItem ai = controller.getAircraftItem(icao24);
                                                        String message;
                                                        if(ai == null) {
                                                            message = String.format("%06X squawk %d (%s) %s", icao24, squawk, getSquawkDescription(squawk), a.getFlightNumber());
                                                        }
                                                        else {
                                                            message = String.format("%s squawk %d (%s) %s %s", ai.registration, squawk, getSquawkDescription(squawk), a.getFlightNumber(), ai.type);
                                                        }
                                                        result.put("data", message);
                                                        System.out.println(String.format("Send APN: %s", message));
                                                        // name is the output's own name from IOutput;
                                                        // headers and credentials are passed as null. A null
                                                        // response only skips the second log line.
                                                        String response = controller.executePost(name, null, null, null, url, result.toJSONString());
                                                        if(response != null) {
                                                            System.out.println(String.format("Send APN: %s", response));
                                                        }
                                                        // Leaves the aircraft loop, so at most one
                                                        // notification goes out per cycle. Aircraft later in
                                                        // the array are not examined this cycle and keep
                                                        // their stored timestamps.
                                                        break;
                                                    }
                                                }
                                            }
                                            else {
                                                // Entries are removed only when the aircraft is
                                                // still within the 60-second window and shows a
                                                // normal code. Aircraft that fall outside the window
                                                // keep their entry.
                                                if(firstDetected.containsKey(icao24)) {
                                                    firstDetected.remove(icao24);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {
                                // Any failure in a cycle is printed, and the loop carries on to
                                // the next cycle.
                                ex.printStackTrace();
                            }
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed; the loop ends solely through the stop
                            // flag.
                            e.printStackTrace();
                        }
                    }

                    System.out.println(String.format("[STOP] Thread for %s has been finished", type));
                }
            };
            worker.start();
        }

        return result;
    }

    @Override
    public boolean Stop() {

        // Close thread
        // JOIN
        if(worker != null) {
            // The flag is raised only for a live thread. The join waits at most 5 s, which covers
            // the loop's one-second sleep. The reference is dropped either way, so a later Start
            // creates a fresh worker.
            if (worker.isAlive()) {
                this.stop = true;

                try {
                    worker.join(5000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            worker = null;
        }

        // Reset start time
        this.lastTimestamp = 0;

        return true;
    }

}
