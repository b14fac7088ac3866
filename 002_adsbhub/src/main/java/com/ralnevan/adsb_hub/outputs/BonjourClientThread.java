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

/**
 * Serves one connected app. It reads short binary requests and answers with JSON, plain or gzip.
 * The session ends after 60 s without input, on request 0x63, or on an I/O error.
 */
public class BonjourClientThread extends Thread {
    private Socket clientSocket;
    private InputStream inStream;
    private OutputStream outStream;

    private int cacheInterval = 0;
    private IAirplaneController controller;
    private boolean stop = false;

    public BonjourClientThread(Socket s, int cacheInterval, IAirplaneController controller) {
        clientSocket = s;
        this.cacheInterval = cacheInterval;
        this.controller = controller;
    }

    /**
     * Gzip data is written as raw bytes with no length prefix or delimiter. Callers ignore the
     * returned flag.
     */
    private boolean sendJSON(JSONArray array, boolean zip) {
        boolean result = true;

        try {
            if(zip) {
                // Compressing
                String s = array.toJSONString();
                // Uses the platform default charset. The log line compares the character count
                // with the compressed byte count.
                byte[] src = s.getBytes();
                ByteArrayOutputStream out = new ByteArrayOutputStream(src.length);
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(src);
                gzip.close();
                byte[] data = out.toByteArray();
                out.close();

                outStream.write(data);
                outStream.flush();

                System.out.println(String.format("Sending ZIP srclength %d dstlength %d", s.length(), data.length));
            }
            else {
                // The writer is flushed but not closed, because closing it would also close the
                // socket's output stream.
                OutputStreamWriter bw = new OutputStreamWriter(outStream);
                array.writeJSONString(bw);
                bw.flush();
            }
        } catch (Exception ex) {
            result = false;
            System.out.println(String.format("Can't send %s", ex.getMessage()));
        }

        return result;
    }
    public void run() {
        byte[] buffer = new byte[65536];

        try {
            inStream = clientSocket.getInputStream();
            outStream = clientSocket.getOutputStream();
            long lastUpdate = System.currentTimeMillis();
            // Idle timeout: lastUpdate resets on every read, and the loop ends once 60 s pass with
            // no bytes received.
            while (!stop && System.currentTimeMillis() - 60000 < lastUpdate) {
                // Checking available() keeps read from blocking, so stop and the timeout are
                // checked at least every 100 ms.
                if(inStream.available() > 0) {
                    lastUpdate = System.currentTimeMillis();
                    Arrays.fill(buffer, (byte) 0);
                    int length = inStream.read(buffer, 0, buffer.length);
                    // Requests are told apart by length. 3 or 7 bytes is a type query, where 7
                    // adds a 4-byte airport code. 4 bytes with type 6 or 7 asks for one airplane.
                    // Any other length is dropped but still counts as activity.
                    if(length == 3 || length == 7) {
                        System.out.println(String.format("Bonjour request %d", buffer[0]));

                        if(buffer[0] == 0x63) {
                            //exit
                            break;
                        }

                        long requestTimestamp = System.currentTimeMillis();
                        try {
                            // 0x5A returns feed info, which is always gzipped.
                            if (buffer[0] == 0x5A) {
                                //feed info, sent zipped
                                JSONArray arrayFinal = new JSONArray();
                                JSONObject response = new JSONObject();
                                JSONArray ja = controller.getFeedInfo();
                                response.put("info", ja);
                                arrayFinal.add(response);
                                sendJSON(arrayFinal, true);
                            } else {
                                String icao = "";
                                if(length == 7) {
                                    //airport icao code in bytes 3..6
                                    icao = new String(new byte[]{buffer[3], buffer[4], buffer[5], buffer[6]});
                                    controller.setAirportIcao(icao);
                                }

                                // Byte 0 selects the message type and byte 1 the mode; byte 2 is
                                // not read.
                                Airplane[] airplanes = controller.getAirplanesByType(buffer[0], buffer[1], icao, cacheInterval);
                                // If no airplanes match, nothing is sent and the client gets no
                                // reply to this request.
                                if (airplanes != null && airplanes.length > 0) {
                                    JSONArray array = new JSONArray();

                                    for (Airplane a : airplanes) {
                                        if (requestTimestamp - a.getLastEventTimestamp() < 60000L) {
                                            JSONObject json = a.getJson(false);
                                            array.add(json);
                                        }
                                    }

                                    // 0x0D and 0x0E wrap airplanes and geo events in one object,
                                    // and only 0x0E is gzipped. Other types send a bare airplane
                                    // array, gzipped only for 0x04.
                                    if(buffer[0] == 0x0D || buffer[0] == 0x0E) {
                                        JSONArray array2 = new JSONArray();
                                        for (IGeoEventHandler geh : controller.getGeoEventHandlers()) {
                                            JSONObject json = geh.getJson();
                                            array2.add(json);
                                        }

                                        JSONArray arrayFinal = new JSONArray();
                                        JSONObject response = new JSONObject();
                                        response.put("airplanes", array);
                                        response.put("geoevents", array2);
                                        arrayFinal.add(response);
                                        sendJSON(arrayFinal, buffer[0] == 0x0E);
                                    }
                                    else {
                                        sendJSON(array, buffer[0] == 0x04);
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else if(length == 4 && (buffer[0] == 6 || buffer[0] == 7)) {
                        //request for one icao, zip or nozip
                        try {
                            // Bytes 1..3 form a big-endian 24-bit ICAO, and & 0xFF stops sign
                            // extension. Example: 0x4C,0xA1,0x23 gives 4980736+41216+35 = 5021987
                            // (0x4CA123).
                            int icao = (buffer[1] & 0xFF) * 65536 + (buffer[2] & 0xFF) * 256 + (buffer[3] & 0xFF);
                            System.out.println(String.format("Bonjour request %d: %06X", buffer[0], icao));

                            Airplane a = controller.getAirplane(icao, 99, false, false, null);
                            if(a != null) {
                                JSONArray array = new JSONArray();
                                JSONObject json = a.getJson(true);
                                array.add(json);

                                // Type 7 replies gzipped, type 6 plain.
                                sendJSON(array, buffer[0] == 7);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                Thread.sleep(100);
            }
        } catch (Exception ex) {
            // Any I/O error ends the session, and finally always releases the socket.
            ex.printStackTrace();
        } finally {
            close();
        }
        System.out.println("Client app disconnected");
    }

    /**
     * Close errors are swallowed so that a failure on one stream does not stop the later ones from
     * closing.
     */
    private void close() {
        try {
            if (inStream != null) inStream.close();
            if (outStream != null) outStream.close();
            if (clientSocket != null) clientSocket.close();
        } catch (Exception ex) {}
    }

    /**
     * Only sets the flag, which run() sees within about 100 ms unless it is blocked in a write.
     */
    public void shutdown() {
        stop = true;
    }
}
