/*
 * Polls an OpenSky-style REST endpoint for aircraft states inside a box around a point and feeds
 * each JSON response to the binary processor. Start reads latitude, longitude, radius, interval,
 * mlat_color, key, user and password from params, then starts one worker thread. The worker
 * queries only while there is no output or the output has a client. It takes its centre from the
 * configured coordinates or, if both are zero, from the output's current airport, and sleeps
 * interval seconds between rounds. Stop sets the flag and joins the worker.
 */
package com.ralnevan.adsb_hub.inputs;

import com.ralnevan.adsb_hub.domain.AirportItem;
import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;
import com.ralnevan.adsb_hub.interfaces.IInput;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Locale;

/*
   OpenSky input to use REST HTTP
 */
public class OpenSkyInput extends IInput {
    public static final String TYPE = "opensky";
    /**
     * Written by Stop and read by the worker only between rounds, so Stop may wait through a full
     * request plus one interval sleep.
     */
    private boolean stop;

    /**
     * Both coordinates at zero means no fixed centre, and the worker then uses the current
     * airport's coordinates.
     */
    private double latitude = 0.0D;
    private double longitude = 0.0D;
    /**
     * Miles, matching the miles-based Earth radius used in boundingBox.
     */
    private double radius = 10D;
    private int interval = 10; // Seconds
    private String mlat_color = null;
    private String key = null;
    private String user = null;
    private String password = null;

    private IBinaryProcessor processor;
    private Thread worker;

    public OpenSkyInput() {
        type = TYPE;
    }

    public boolean setBinaryProcessor(IBinaryProcessor processor) {
        this.processor = processor;
        return true;
    }

    public boolean Start() {
        boolean result = true;

        if (params.containsKey("latitude")) {
            String s = params.get("latitude");
            // A blank or unparsable value keeps the previous value (0.0 on first start) and does
            // not fail Start.
            if (s.length() > 0) {
                try {
                    latitude = Double.parseDouble(s);
                } catch (NumberFormatException nfe) {
                     // Default value
                }
            }
        }
        if (params.containsKey("longitude")) {
            String s = params.get("longitude");
            if (s.length() > 0) {
                try {
                    longitude = Double.parseDouble(s);
                } catch (NumberFormatException nfe) {
                    // Default value
                }
            }
        }
        if (params.containsKey("radius")) {
            String s = params.get("radius");

            // Unlike the coordinates, a bad or empty radius marks Start as failed, yet the worker
            // is still started with the old radius.
            try {
                radius = Double.parseDouble(s);
                if (radius > 250.0) {
                    radius = 250.0;
                    System.out.println("Radius value can't be more than 250 miles, setting 250");
                }
            } catch (NumberFormatException nfe) {
                System.out.println("Radius value is not correct");
                result = false;
            }
        }
        if (params.containsKey("interval")) {
            String s = params.get("interval");
            try {
                interval = Integer.parseInt(s);
                // Floor of 3 seconds between requests; for example, an interval of 1 becomes 3.
                if (interval < 3) {
                    interval = 3;
                    System.out.println("Interval value can't be less than 3 seconds, setting 3");
                }
            } catch (NumberFormatException nfe) {
                System.out.println("Interval value is not correct");
                result = false;
            }
        }
        if (params.containsKey("mlat_color")) {
            mlat_color = params.get("mlat_color");
        }
        if (params.containsKey("key")) {
            key = params.get("key");
        }

        if (params.containsKey("user")) {
            user = params.get("user");
        }

        if (params.containsKey("password")) {
            password = params.get("password");
        }

        stop = false;
        worker = new Thread() {
            public void run() {
                long lastData = System.currentTimeMillis();
                try {
                    while (!stop) {
                        // With no output attached the worker always polls; with one, it polls only
                        // while that output has a client and otherwise just sleeps.
                        if(forOutput == null || forOutput.hasClient()) {
                            String url = "";

                            // When both coordinates are zero but there is no output, the else
                            // branch runs and the box is centred on 0,0.
                            if (latitude == 0.0D && longitude == 0.0D && forOutput != null) {
                                AirportItem airportItem = forOutput.getAirplaneController().getCurrentAirportItem();

                                // With no airport chosen, url stays empty and this round sends no
                                // request.
                                if (airportItem != null) {
                                    double[] box = boundingBox(airportItem.latitude, airportItem.longitude, radius);

                                    // Locale.US keeps '.' as the decimal separator. box holds
                                    // latMin, latMax, lngMin, lngMax, so indexes 0, 2, 1, 3 give
                                    // lamin, lomin, lamax, lomax.
                                    url = host + String.format(Locale.US, "/states/all?lamin=%f&lomin=%f&lamax=%f&lomax=%f",
                                            box[0], box[2], box[1], box[3]);
                                }
                            } else {
                                double[] box = boundingBox(latitude, longitude, radius);
                                url = host + String.format(Locale.US, "/states/all?lamin=%f&lomin=%f&lamax=%f&lomax=%f",
                                        box[0], box[2], box[1], box[3]);
                            }

                            if (url.length() != 0) {
                                HttpURLConnection con = null;
                                try {
                                    URL obj = new URL(url);
                                    con = (HttpURLConnection) obj.openConnection();
                                    con.setRequestMethod("GET");
                                    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                                    //add request header
                                    con.setRequestProperty("Accept", "application/json");
                                    // The header is base64 of "user:password" in the platform
                                    // default charset; a null password is formatted as the text
                                    // "null".
                                    if (user != null && user.length() > 0) {
                                        String originalInput = String.format("%s:%s", user, password);
                                        String base64 = Base64.getEncoder().encodeToString(originalInput.getBytes());
                                        con.setRequestProperty("Authorization", "Basic " + base64);
                                    }
                                    // Five-second connect and read limits bound how long one
                                    // round, and therefore Stop, can wait on the network.
                                    con.setConnectTimeout(5000);
                                    con.setReadTimeout(5000);
                                    con.setDoOutput(true);

                                    // getResponseCode sends the request and waits for the status,
                                    // so the log line below is printed after the exchange.
                                    int responseCode = con.getResponseCode();
                                    if (user != null && user.length() > 0) {
                                        System.out.println("\nSending 'GET' request for user : " + user + " to URL : " + url);
                                    } else {
                                        System.out.println("\nSending 'GET' request to URL : " + url);
                                    }
                                    if (responseCode == 200) {
                                        // Merge input buffers to one
                                        InputStream stream = con.getInputStream();
                                        ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
                                        byte[] xbuffer = new byte[16 * 1024];
                                        int bytesRead = 0;

                                        // read returns -1 at end of stream, ending the copy; all
                                        // chunks are gathered so the processor receives the whole
                                        // body as one array.
                                        while ((bytesRead = stream.read(xbuffer)) > 0) {
                                            responseBody.write(xbuffer, 0, bytesRead);
                                        }
                                        stream.close();
                                        byte[] buffer = responseBody.toByteArray();
                                        int len = buffer.length;

                                        System.out.println("Response code: " + responseCode + " Length: " + len);
                                        if (len > 0) {
                                            lastData = System.currentTimeMillis();
                                            // Only a body whose first byte is '{' and last byte is
                                            // '}' is passed on, so a body ending in a newline is
                                            // dropped without a message.
                                            if (buffer[0] == '{' && buffer[len - 1] == '}') { // Check that it is OK JSON
                                                try {
                                                    processor.Process(buffer, 0, len, "", mlat_color);
                                                } catch (ArrayIndexOutOfBoundsException ex) {
                                                    // An index error from the processor is logged, and
                                                    // the round continues after a 10 ms pause.
                                                    ex.printStackTrace();
                                                    Thread.sleep(10);
                                                }
                                            }
                                        }
                                    } else {
                                        System.out.println("ERROR Response code: " + responseCode);
                                    }
                                } catch (Exception ex) {
                                    // Network and processing failures end only this round; finally
                                    // still releases the connection.
                                    ex.printStackTrace();
                                } finally {
                                    if (con != null) {
                                        con.disconnect();
                                    }
                                }
                            }

                            // interval * 1000 milliseconds; with the default of 10 this is a
                            // 10-second pause.
                            Thread.sleep(interval * 1000); // Make pause for desired interval
                        } else {
                            // No client: pause for the interval
                            Thread.sleep(interval * 1000);
                        }
                    }
                } catch (Exception e) {
                    // Reached when a sleep is interrupted or an exception escapes a round; the
                    // worker then ends even though Stop was not called.
                    e.printStackTrace();
                }
                System.out.println(String.format("[STOP] Thread for %s has been finished", type));
            }
        };
        worker.start();
        return result;
    }

    public boolean Stop() {
        boolean result = true;

        if (worker != null) {
            if (worker.isAlive()) {
                // join can last one interval sleep plus the connect and read timeouts of a request
                // in progress.
                stop = true;
                try {
                    worker.join();
                }
                catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
            worker = null;
        }

        return result;
    }

    /**
     * Returns {latMin, latMax, lngMin, lngMax} for a box of half-width radius miles around lat,
     * lng, treating Earth as a sphere of radius 3958.75 miles.
     */
    public static double[] boundingBox(double lat, double lng, double radius) {
        double R = 3958.75;
        // dR is the angular radius in radians; for radius 10, dR ≈ 0.002526, so dLat ≈ 0.1447
        // degrees.
        double dR = radius / R;

        double dLat = Math.toDegrees(dR);
        double latMin = lat - dLat;
        double latMax = lat + dLat;

        // Longitude degrees shrink with cos(lat): at lat 60, cos is 0.5, so the same 10 miles
        // spans about 0.2895 degrees. Near the poles the span grows very large, and no clamping to
        // ±180 is applied.
        double v = Math.toDegrees(dR / Math.cos(Math.toRadians(lat)));
        double lngMin = lng - v;
        double lngMax = lng + v;

        return new double[] { latMin, latMax, lngMin, lngMax };
    }
}
