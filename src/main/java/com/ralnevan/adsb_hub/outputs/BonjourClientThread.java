/*
 * Serves one connected TCP client: it polls the socket for short binary requests and answers each
 * with aircraft or feed data as JSON, optionally gzip-compressed. The connection closes on a
 * disconnect request, after 60 s without requests, or on shutdown. run takes both streams from the
 * socket, and sendJSON writes to the outStream field set there, so sendJSON only works once run
 * has started. Every query goes through the shared controller with the cache interval handed over
 * by the server.
 */
package com.ralnevan.adsb_hub.outputs;

import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IGeoEventHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BonjourClientThread extends Thread {
    private Socket clientSocket;
    private InputStream inStream;
    private OutputStream outStream;

    private int cacheInterval = 0;
    private IAirplaneController controller;
    private volatile boolean stop = false;


    public BonjourClientThread(Socket s, int cacheInterval, IAirplaneController c) {
        this.clientSocket = s;
        this.cacheInterval = cacheInterval;
        this.controller = c;
    }

    /**
     * Returns false if writing fails. Neither path adds a length prefix or delimiter. The gzip
     * branch compresses the whole JSON text in memory and writes the finished gzip stream in one
     * go.
     */
    private boolean sendJSON(JSONArray array, boolean zip) {
        boolean result = true;

        try {
            if(zip) {
                String s = array.toJSONString();
                byte[] src = s.getBytes();

                ByteArrayOutputStream out = new ByteArrayOutputStream(src.length);

                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(src);
                gzip.close();

                byte[] data = out.toByteArray();
                out.close();
                outStream.write(data);
                outStream.flush();

                // The logged source length counts characters, not bytes, so it can differ from
                // src.length for non-ASCII text.
                System.out.println(String.format("Sending ZIP srclength %d dstlength %d", s.length(), data.length));
            }
            else {
                // The writer is flushed but not closed, since closing it would also close the
                // socket's output stream and end the connection. It uses the platform default
                // charset, as does getBytes above.
                OutputStreamWriter bw = new OutputStreamWriter(outStream);
                array.writeJSONString(bw);
                bw.flush();
            }
        }
        catch (Exception ex) {
            result = false;
            System.out.println(String.format("Can't send %s", ex.getMessage()));
        }

        return result;
    }

    @Override
    public void run() {
        // Requests are recognised only by the byte count of a single read, so each request is
        // expected to arrive whole in one read of at most 64 KiB.
        byte[] buffer = new byte[65536];

        try {
            this.inStream = this.clientSocket.getInputStream();
            this.outStream = this.clientSocket.getOutputStream();

            long lastUpdate = System.currentTimeMillis();

            // Disconnect after 60 seconds without requests
            while(!stop && System.currentTimeMillis() - 60 * 1000 < lastUpdate) {

                // Checking available() before reading, with a 100 ms sleep per pass, keeps read
                // from blocking. The stop flag and the idle timeout are therefore rechecked about
                // every 100 ms while no data is waiting.
                if(inStream.available() > 0) {

                    lastUpdate = System.currentTimeMillis();

                    // Zeroing clears bytes left by a longer earlier request, so nothing stale sits
                    // past the current length.
                    Arrays.fill(buffer,(byte) 0);

                    int length = inStream.read(buffer, 0, buffer.length);
                    // Request type (buffer[0])
                    //  4 - Zip out
                    //  6 - Single ICAO request
                    //  7 - Single ICAO request (Zip out)
                    //  13 - Airplanes with geo events
                    //  14 - Airplanes with geo events (Zip out)
                    //  90 - Bonjour info
                    //  99 - disconnect
                    //  buffer[1]
                    //      filter passed to the controller
                    //  buffer[3..6]
                    //      airport icao code (7-byte request)
                    if(length == 3 || length == 7) {
                        System.out.println(String.format("Bonjour request %d", buffer[0]));
                        // Type 99 leaves the loop, and the finally block closes the connection.
                        if (buffer[0] == 99) {
                            break;
                        }

                        long requestTimestamp = System.currentTimeMillis();

                        try {
                            // Bonjour info
                            if (buffer[0] == 90) {
                                // Feed info is always sent compressed, whatever else the request
                                // holds. smartWatchPort is included only when positive.
                                JSONArray arrayFinal = new JSONArray();
                                JSONObject response = new JSONObject();
                                int smartWatchPort = this.controller.getSmartWatchPort();
                                if(smartWatchPort > 0) {
                                    response.put("smartWatchPort", smartWatchPort);
                                }
                                response.put("info", this.controller.getFeedInfo());
                                arrayFinal.add(response);

                                sendJSON(arrayFinal, true);
                            } else {
                                String icao = "";

                                if (length == 7) {
                                    // Bytes 3 to 6 become the four-character airport code, using
                                    // the default charset. In a 3-byte request, icao stays empty.
                                    icao = new String(new byte[]{buffer[3], buffer[4], buffer[5], buffer[6]});

                                    // The code is also handed to the shared controller, not just
                                    // used for this query.
                                    this.controller.setAirportIcao(icao);
                                }
                                // The request type and filter byte are passed straight to the
                                // controller, which decides how they select aircraft.
                                Airplane[] airplanes = controller.getAirplanesByType(buffer[0], buffer[1], icao, this.cacheInterval);

                                // When the controller returns null or an empty array, no reply is
                                // written for this request.
                                if (airplanes != null && airplanes.length > 0) {
                                    JSONArray array = new JSONArray();

                                    for (Airplane a : airplanes) {
                                        // 60 seconds limit
                                        if (requestTimestamp - a.getLastEventTimestamp() < 60 * 1000) {
                                            JSONObject json = a.getJson(false);

                                            array.add(json);
                                        }
                                    }
                                    // Types 13 and 14 wrap the list, plus every geo event
                                    // handler's JSON, in one object inside a one-element array;
                                    // only 14 is compressed. Any other type sends the bare list,
                                    // compressed only for type 4.
                                    if(buffer[0] == 13 || buffer[0] == 14 ) {
                                        JSONArray array2 = new JSONArray();

                                        for(IGeoEventHandler geh : this.controller.getGeoEventHandlers()) {
                                            JSONObject json = geh.getJson();
                                            array2.add(json);

                                        }
                                        JSONArray arrayFinal = new JSONArray();

                                        JSONObject response = new JSONObject();
                                        response.put("airplanes", array);
                                        response.put("geoevents", array2);
                                        arrayFinal.add(response);

                                        sendJSON(arrayFinal, buffer[0] == 14);
                                    }
                                    else {
                                        sendJSON(array, buffer[0] == 4);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else if(length == 4 && (buffer[0] == 6 || buffer[0] == 7)) {
                        try {
                            // Bytes 1 to 3 are a big-endian 24-bit ICAO address. Masking with 0xFF
                            // stops Java's signed bytes going negative. Example: 0x4C, 0xA1, 0x23
                            // give 0x4C*65536 + 0xA1*256 + 0x23 = 0x4CA123.
                            int icao = ((buffer[1] & 0x000000FF) * 65536 + (buffer[2] & 0x000000FF) * 256 + (buffer[3] & 0x000000FF));
                            System.out.println(String.format("Bonjour request %d: %06X", buffer[0], icao));


                            // A null result sends no reply.
                            Airplane a = this.controller.getAirplane(icao, 99, false, false, null);
                            if (a != null) {
                                JSONArray array = new JSONArray();
                                JSONObject json = a.getJson(true);
                                array.add(json);
                                sendJSON(array, buffer[0] == 7);
                            }
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                Thread.sleep(100);
            }
        }
        catch(Exception ex) {
            // An I/O error or interrupt ends the session, and finally closes the streams and
            // socket either way.
            ex.printStackTrace();
        }
        finally {
            close();
        }
        System.out.println("Bonjour app disconnected");
    }

    /**
     * Closes input, output, then the socket; any exception raised while closing is ignored.
     */
    private void close() {
        try {
            if(this.inStream != null) { inStream.close(); }
            if(this.outStream != null) { outStream.close(); }
            if(this.clientSocket != null) { clientSocket.close(); }
        }
        catch(Exception ex) {
        }

    }

    /**
     * Only sets the flag. The loop notices it within about 100 ms unless a read or write is in
     * progress; callers join the thread to wait for the close.
     */
    public void shutdown() {
        this.stop = true;
    }
}
