/*
 * Runs an external command for aircraft that come inside a set circle and altitude band. The
 * controller given to setAirplaneController sends position events to Process, which only queues
 * them. A worker thread started by Start drains the queue and drops aircraft that are outside the
 * band or circle, or that were handled in the last minute. For each remaining aircraft it fills
 * placeholders in the configured command with that aircraft's data, runs the command and echoes
 * its output. Start reads the circle, band and command from params and starts the worker only if
 * every given value is accepted; Stop ends the worker.
 */
package com.ralnevan.adsb_hub.outputs;

import com.ralnevan.adsb_hub.domain.AircraftItem;
import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.GeoEvent;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IGeoEventHandler;
import com.ralnevan.adsb_hub.interfaces.IOutput;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;

import org.json.simple.JSONObject;

public class GeoEventOutput extends IOutput implements IGeoEventHandler {

    public static final String TYPE = "geoevent";

    /**
     * Pairs the aircraft state with the event that placed it, so the worker reads both from one
     * queue entry.
     */
    private class GeoEventItem{
        public Airplane airplane;
        public GeoEvent event;

        public GeoEventItem(Airplane a, GeoEvent e){
            this.airplane = a;
            this.event = e;
        }
    }
    private IAirplaneController controller;

    private long lastTimestamp = 0;
    /**
     * Circle centre in degrees and radius in miles, the unit distFrom returns; these defaults hold
     * unless Start finds a matching key in params.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private double radius = 10.0;
    /**
     * Inclusive altitude band, compared with Airplane.getAltitude as it stands; an aircraft at
     * exactly 1000 or 2000 passes.
     */
    private int minAltitude = 1000;
    private int maxAltitude = 2000;
    /**
     * Command template with {name} placeholders; the worker splits it on single spaces, so words
     * must be separated by one space each.
     */
    private String command = "";
    
    private Thread worker;
    /**
     * volatile so the worker sees the flag set by Stop at its next loop check.
     */
    private volatile boolean stop;
    private ConcurrentLinkedQueue<GeoEventItem> queue;
    /**
     * Time of the last run for each aircraft address, in milliseconds; only the worker thread
     * reads or writes it.
     */
    private HashMap<Integer, Long> lastUpdate;

    public GeoEventOutput() {
        queue = new ConcurrentLinkedQueue<>();
        lastUpdate = new HashMap<Integer, Long>();
        type = TYPE;
        params = new HashMap<>();
    }

    @Override
    public boolean setAirplaneController(IAirplaneController controller) {
        // Registers this output so the controller sends geo events to Process; the worker also
        // uses controller to look up type, operator and registration.
        controller.addGeoEventHandler(this);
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
        // Each bad value prints a message and clears result, but the remaining keys are still
        // parsed and valid values are kept; the worker starts only if nothing failed.
        boolean result = true;
        lastTimestamp = System.currentTimeMillis();
        if (params.containsKey("latitude")){
            String s = params.get("latitude");
            try {
                latitude = Double.parseDouble(s);
            } catch(java.lang.NumberFormatException nfe){
                System.out.println("Latitude value is not correct");
                result = false;
            }
        }

        if (params.containsKey("longitude")){
            String s = params.get("longitude");
            try {
                longitude = Double.parseDouble(s);
            } catch(java.lang.NumberFormatException nfe){
                System.out.println("Longitude value is not correct");
                result = false;
            }
        }

        if (params.containsKey("radius")){
            String s = params.get("radius");
            try {
                radius = Double.parseDouble(s);
            } catch(java.lang.NumberFormatException nfe){
                System.out.println("Radius value is not correct");
                result = false;
            }
        }

        if (params.containsKey("min_altitude")){
            String s = params.get("min_altitude");
            try {
                minAltitude = Integer.parseInt(s);
            } catch(java.lang.NumberFormatException nfe){
                System.out.println("min_altitude value is not correct");
                result = false;
            }
        }

        if (params.containsKey("max_altitude")){
            String s = params.get("max_altitude");
            try {
                maxAltitude = Integer.parseInt(s);
            } catch(java.lang.NumberFormatException nfe){
                System.out.println("max_altitude value is not correct");
                result = false;
            }
        }

        if (params.containsKey("command")){
            command = params.get("command");
            // A present but empty command fails validation, while an absent key leaves the empty
            // default in place.
            if (command.length() == 0) {
                System.out.println("command value is not correct");
                result = false;
            }
        }
        
        if (result){
            stop = false;
            worker = new Thread(){
                @Override
                public void run() {
                    while(!stop){
                        // Polls once a second when idle instead of blocking, so a stop request is
                        // seen within about a second unless a command is running.
                        if (queue.isEmpty()){
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            // One timestamp serves the whole batch, so every item drained in this
                            // pass is compared against the same time.
                            long currentTimestamp = System.currentTimeMillis();
                            while (!queue.isEmpty()) {
                                GeoEventItem gei = queue.poll();
                                Integer icao24 = gei.airplane.getIcao();
                                // run the command at most once a minute per aircraft
                                if (lastUpdate.containsKey(icao24)) {
                                    long diff = currentTimestamp - lastUpdate.get(icao24);
                                    // Example: a run recorded at 100000 ms and a batch at 150000
                                    // gives diff 50000, which is skipped; at 161000 the diff is
                                    // 61000 and the command runs. A diff of exactly 60000 is still
                                    // skipped.
                                    if (diff <= 1 * 60 * 1000) {
                                        continue;
                                    }
                                }

                                int alt = gei.airplane.getAltitude();
                                // Items outside the band are dropped without touching lastUpdate,
                                // so a later event inside the band can run at once.
                                if (alt < minAltitude || alt > maxAltitude) {
                                    continue;
                                }
                                
                                double d = distFrom(gei.event.latitude, gei.event.longitude, latitude, longitude);
                                // The distance is measured from the event position, not the stored
                                // airplane, to the configured centre; the boundary counts as
                                // inside.
                                if (d <= radius) {
                                    // Stored before the command runs, so a command that fails
                                    // still starts the one-minute wait.
                                    lastUpdate.put(icao24, currentTimestamp);

                                    // c holds the raw template for the failure message in case an
                                    // exception comes before the substituted arguments are joined
                                    // into it.
                                    String c = command;
                                    try {
                                        String type = "";
                                        String operator = "";
                                        String registration = "";

                                        AircraftItem ai = controller.getAircraftItem(icao24);

                                        // For an aircraft the controller does not know, the three
                                        // text placeholders become empty text.
                                        if (ai != null) {
                                            type = ai.type;
                                            operator = ai.operator;
                                            registration = ai.registration;
                                        }

                                        // The command is split before the values go in, so a value stays inside its
                                        // argument: the first two words stay separate, the rest is passed as one
                                        // argument. A shell script ("sh -c ...") gets the texts as quoted words.
                                        String[] items = command.split(" ");
                                        String[] args = items;
                                        // Example: "sh -c echo {callsign} now" splits into five
                                        // words and becomes the three arguments sh, -c and "echo
                                        // {callsign} now".
                                        if (items.length > 2) {
                                            String[] dest = new String[items.length - 2];
                                            System.arraycopy(items, 2, dest, 0, items.length - 2);
                                            String restOfCommand = String.join(" ", dest);

                                            args = new String[]{items[0], items[1], restOfCommand};
                                        }

                                        for (int i = 0; i < args.length; i++) {
                                            // Only the third argument after "-c" is read by a
                                            // shell, so only there are text values single-quoted;
                                            // elsewhere they stay a single plain argument.
                                            boolean script = i == 2 && args[1].equals("-c");
                                            // Numbers go in unchanged, and icao24 is printed as
                                            // six upper-case hex digits: for example, 255 gives
                                            // 0000FF. Text values pass through value so that '$'
                                            // and '\' are not read as group references by
                                            // replaceAll.
                                            args[i] = args[i].replaceAll("\\{icao24\\}", String.format("%06X", icao24))
                                                .replaceAll("\\{timestamp\\}", "" + gei.event.timestamp)
                                                .replaceAll("\\{latitude\\}", "" + gei.event.latitude)
                                                .replaceAll("\\{longitude\\}", "" + gei.event.longitude)
                                                .replaceAll("\\{altitude\\}", "" + alt)
                                                .replaceAll("\\{callsign\\}", value("" + gei.airplane.getFlightNumber(), script))
                                                .replaceAll("\\{speed\\}", "" + gei.airplane.getSpeed())
                                                .replaceAll("\\{vspeed\\}", "" + gei.airplane.getVerticalSpeed())
                                                .replaceAll("\\{squawk\\}", "" + gei.airplane.getSquawk())
                                                .replaceAll("\\{type\\}", value(type, script))
                                                .replaceAll("\\{operator\\}", value(operator, script))
                                                .replaceAll("\\{tail\\}", value(registration, script));
                                        }
                                        c = String.join(" ", args);

                                        // stderr joins stdout, so a child that writes much to either never blocks
                                        Process pr = new ProcessBuilder(args).redirectErrorStream(true).start();

                                        String line = null;
                                        BufferedReader error = new BufferedReader(new
                                                InputStreamReader(pr.getErrorStream()));
                                        while ((line = error.readLine()) != null) {
                                            System.out.println(line);
                                        }

                                        BufferedReader input = new BufferedReader(new
                                                InputStreamReader(pr.getInputStream()));
                                        while ((line = input.readLine()) != null) {
                                            System.out.println(line);
                                        }

                                        // Waits for exit only after the output stream reaches end
                                        // of file; the exit code is not used.
                                        pr.waitFor();
                                        System.out.println("Ran command " + c);
                                    } catch (Exception e) {
                                        // Any failure, such as a program that cannot start, is
                                        // printed, and the loop goes on to the next queued item.
                                        System.out.println("Cannot run command " + c + " due to exception: " + e.getMessage());
                                    }
                                }
                            }
                        }

                    }
                    System.out.println("[STOP] Thread for GeoEventOutput has been finished");
                }
            };

            worker.start();
        }
        return result;
    }

    @Override
    public boolean Stop() {
        if (worker != null){
            if (worker.isAlive()) {
                // The worker may be sleeping or running a command; join waits at most five
                // seconds, and the reference is dropped either way so a later Start makes a new
                // thread.
                stop = true;
                try {
                    worker.join(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            worker = null;
        }
        lastTimestamp = 0;
        return true;
    }

    /**
     * A text value as it goes into the command: single-quoted for a shell script, and with '$'
     * and '\' taken literally.
     */
    private static String value(String s, boolean script) {
        // Example: O'Hare with script true becomes 'O'\''Hare', which the shell reads back as
        // O'Hare; quoteReplacement then escapes '$' and '\' for replaceAll.
        return Matcher.quoteReplacement(script ? "'" + s.replace("'", "'\\''") + "'" : s);
    }

    @Override
    public boolean Process(Airplane airplane, GeoEvent event) {
        // Only queues the event, so the caller's thread never waits for distance checks or
        // commands; the queue has no size limit.
        queue.add(new GeoEventItem(airplane, event));
        return true;
    }

    /**
     * Haversine great-circle distance using the earth radius in miles, so the result is in miles;
     * for example, one degree of latitude gives about 69.1.
     */
    private static double distFrom(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = earthRadius * c;

        return dist;
    }

    private static float distFromF(float lat1, float lng1, float lat2, float lng2) {
        float earthRadius = 3958.75f;
        float dLat = (float) Math.toRadians(lat2-lat1);
        float dLng = (float) Math.toRadians(lng2-lng1);
        float sindLat = (float) Math.sin(dLat / 2);
        float sindLng = (float) Math.sin(dLng / 2);
        float a = (float) (Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)));
        float c = (float) (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)));
        float dist = earthRadius * c;

        return dist;
    }

    public static double distanceV(double lat1, double lng1, double lat2, double lng2) {
        double a = (lat1 - lat2) * distPerLat(lat1);
        double b = (lng1 - lng2) * distPerLng(lat1);

        return Math.sqrt(a * a + b * b) / 1619;
    }

    private static double distPerLng(double lat) {
        return 0.0003121092 * Math.pow(lat, 4) + 0.0101182384 * Math.pow(lat, 3)
                - 17.2385140059 * lat * lat + 5.5485277537 * lat + 111301.967182595;
    }

    private static double distPerLat(double lat) {
        return -0.000000487305676 * Math.pow(lat, 4) - 0.0033668574 * Math.pow(lat, 3)
                + 0.4601181791 * lat * lat - 1.4558127346 * lat + 110579.25662316;
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180);
    }

    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }
    
    @Override
    public JSONObject getJson() {
        JSONObject result = new JSONObject();
        // Only the first whitespace-separated word of name is reported.
        String[] x = name.split("\\s+");
        
        result.put("name", x[0]);
        result.put("minAltitude", minAltitude);
        result.put("maxAltitude", maxAltitude);
        
        result.put("latitude", latitude);
        result.put("longitude", longitude);
        result.put("radius", radius);
        
        return result;
    }
}
