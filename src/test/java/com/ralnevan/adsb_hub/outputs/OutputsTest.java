/*
 * Starts each output on one AirplaneController and checks what it sends to a local peer. Recorder
 * HTTP servers stand for the LaMetric, REST, realtime and Elasticsearch peers, temp files receive
 * the geo event commands' output, and GDL90 is driven over UDP while System.out is captured.
 * hearTwoAirplanes fills the controller through ModeS before or after start, depending on what the
 * output reacts to. Each output is stopped in finally.
 */
package com.ralnevan.adsb_hub.outputs;

import static com.ralnevan.adsb_hub.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ralnevan.adsb_hub.TestSupport.Recorder;
import com.ralnevan.adsb_hub.controllers.AirplaneController;
import com.ralnevan.adsb_hub.decoders.ModeS;
import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.AirplaneWithDistance;
import com.ralnevan.adsb_hub.domain.FlightEvent;
import com.ralnevan.adsb_hub.domain.GeoEvent;
import com.ralnevan.adsb_hub.interfaces.IOutput;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

/**
 * Each output on the controller, as Main joins them, with a local server standing for its peer.
 */
public class OutputsTest {

    private final AirplaneController controller = new AirplaneController();

    /** KLM1023 at 40.70,-73.90 and 3000 ft, TEST10 at 40.65,-73.80 and 1500 ft. */
    private void hearTwoAirplanes() {
        // Six frames, an identification plus an even and odd position for each airplane, give the
        // controller two airplanes with positions.
        ModeS modeS = new ModeS(controller);
        for (String frame : new String[] { KLM_IDENT, KLM_EVEN, KLM_ODD, TEST10_IDENT, TEST10_EVEN, TEST10_ODD }) {
            modeS.Process(msg(frame), 17, "", null);
        }
    }

    /**
     * Params are read as alternating key and value and must come in pairs; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private IOutput start(IOutput output, String host, int port, String... params) {
        output.setAirplaneController(controller);
        output.host = host;
        output.port = (long) port;
        output.name = output.type;
        for (int i = 0; i < params.length; i += 2) output.params.put(params[i], params[i + 1]);
        assertTrue(output.Start());
        return output;
    }

    @Test
    void lametricPushesTheNearerAirplaneWithTheAccessToken() throws Exception {
        hearTwoAirplanes();
        try (Recorder clock = new Recorder(r -> "{\"success\":{}}")) {
            // From 40.69,-73.89, KLM1023 is about 0.87 statute miles away and TEST10 about 5.5, so
            // the push names KLM1023 with a distance below one mile.
            IOutput output = start(new LametricOutput(), "127.0.0.1", clock.port(), "access_token", "token", "latitude", "40.69", "longitude", "-73.89");
            try {
                await("a push", () -> clock.requests.size() > 0, 5000);
                assertEquals(LametricOutput.PUSH_PATH, clock.requests.get(0).uri);
                assertEquals("token", clock.requests.get(0).headers.getFirst("X-Access-Token"));
                assertTrue(clock.requests.get(0).body.matches("\\{\"frames\":\\[\\{\"text\":\"KLM1023 3000ft 0\\.\\dmi\"}]}"), clock.requests.get(0).body);
                // airplanes at the same distance are equal in the order
                Airplane a = controller.getAirplane(0x4840D6, 17, false, false, null);
                assertEquals(0, new AirplaneWithDistance(a, 1.5).compareTo(new AirplaneWithDistance(a, 1.5)));
            } finally {
                output.Stop();
            }
        }
    }

    @Test
    void restPostsOnlyTheEventsSinceTheLastPost() throws Exception {
        controller.recordAllEvents();
        try (Recorder server = new Recorder(r -> "OK")) {
            IOutput output = start(new RestOutput(), "http://127.0.0.1", server.port(), "url", "rest", "interval", "1", "user_key", "12345");
            try {
                // after the first, empty cycle: events stamped with the start time are not newer
                Thread.sleep(300);
                hearTwoAirplanes();
                await("both airplanes' events", () -> server.posted().contains("\"number\":\"KLM1023\"") && server.posted().contains("\"number\":\"TEST10\""), 5000);
                assertTrue(server.posted().startsWith("/rest {") && server.posted().contains("\"user_key\":\"12345\""), server.posted());
                // with no new events nothing more is posted
                int posts = server.requests.size();
                // No frame is heard during these 2.5 seconds, so further cycles find nothing new
                // and the request count must stay the same.
                Thread.sleep(2500);
                assertEquals(posts, server.requests.size());
            } finally {
                output.Stop();
            }
        }
    }

    @Test
    void realtimePostsASnapshot() throws Exception {
        hearTwoAirplanes();
        try (Recorder server = new Recorder(r -> "OK")) {
            IOutput output = start(new RealtimeOutput(), "http://127.0.0.1", server.port(), "url", "realtime");
            try {
                await("a post", () -> server.requests.size() > 0, 5000);
                String body = server.requests.get(0).body;
                // Addresses appear as six upper-case hex digits.
                assertTrue(body.contains("\"icao\":\"4840D6\"") && body.contains("\"icao\":\"3C1010\""), body);
            } finally {
                output.Stop();
            }
        }
    }

    @Test
    void elasticsearchUpsertsIntoTheMonthlyIndex() throws Exception {
        hearTwoAirplanes();
        try (Recorder server = new Recorder(r -> "{\"errors\":false,\"items\":[]}")) {
            IOutput output = start(new ElasticSearchOutput(), "127.0.0.1", server.port(), "index", "adsb", "user", "elastic", "password", "secret");
            try {
                await("a bulk post", () -> server.requests.size() > 0, 5000);
                LocalDate date = LocalDate.now(ZoneOffset.UTC);
                String body = server.requests.get(0).body;
                assertEquals("/_bulk", server.requests.get(0).uri);
                // The header must be the Basic encoding of the user and password params.
                assertEquals("Basic ZWxhc3RpYzpzZWNyZXQ=", server.requests.get(0).headers.getFirst("Authorization"));
                // The name is the prefix, a dash, the UTC year, a dot and the unpadded month, so
                // month 3 gives .3, not .03.
                assertTrue(body.contains("\"_index\" : \"adsb-" + date.getYear() + "." + date.getMonthValue() + "\""), body);
                // the aircraft data adds the registration
                assertTrue(body.contains("\"registration\":\"PH-BXA\""), body);
            } finally {
                output.Stop();
            }
        }
    }

    @Test
    void geoEventRunsItsCommandForAnAirplaneInsideTheCylinder() throws Exception {
        Path file = Files.createTempFile("geo", ".txt");
        // Both airplanes lie within about 3.5 miles of the centre, well inside radius 10, so only
        // altitude separates them: 3000 ft is within 2000..4000 and 1500 ft is not.
        IOutput output = start(new GeoEventOutput(), null, 0, "latitude", "40.68", "longitude", "-73.85", "radius", "10",
                "min_altitude", "2000", "max_altitude", "4000", "command", "/bin/sh -c echo {icao24} {callsign} {altitude} >> " + file);
        try {
            hearTwoAirplanes();
            await("the command", () -> Files.exists(file) && file.toFile().length() > 0, 5000);
            // The extra 1.5 seconds give any second, unwanted line time to appear before the file
            // is compared.
            Thread.sleep(1500);
            // TEST10 flies at 1500 ft, below the cylinder
            assertEquals("4840D6 KLM1023 3000\n", Files.readString(file));
        } finally {
            output.Stop();
        }
    }

    @Test
    void geoEventKeepsEachValueInsideItsArgument() throws Exception {
        Path dir = Files.createTempDirectory("geo");
        // Two outputs share one cylinder around the airplane: one runs touch with the ICAO as the
        // file name, the other a shell script that prints each argument followed by a bar.
        IOutput touch = start(new GeoEventOutput(), null, 0, "latitude", "40.7", "longitude", "-73.9", "radius", "10",
                "min_altitude", "2000", "max_altitude", "4000", "command", "/usr/bin/touch " + dir + "/{icao24}");
        IOutput script = start(new GeoEventOutput(), null, 0, "latitude", "40.7", "longitude", "-73.9", "radius", "10",
                "min_altitude", "2000", "max_altitude", "4000", "command", "/bin/sh -c printf '%s|' {callsign} {altitude} > " + dir + "/script");
        try {
            Airplane a = controller.getAirplane(0x4840D6, 17, true, true, null);
            FlightEvent flight = new FlightEvent();
            // The space in the callsign shows whether a substituted value gets split into several
            // arguments.
            flight.number = "KLM 1023";
            a.addEvent(flight, 17, "", null);
            a.addEvent(new GeoEvent(40.7, -73.9, 3000, 0, 0, 0, System.currentTimeMillis()), 17, "", controller.getGeoEventHandlers());
            // two words run as a program and its argument
            await("the touched file", () -> Files.exists(dir.resolve("4840D6")), 5000);
            // the callsign stays one word in the shell script
            await("the script's output", () -> Files.exists(dir.resolve("script")) && dir.resolve("script").toFile().length() > 0, 5000);
            // Kept as one argument, the callsign prints as KLM 1023|3000|; split, it would print
            // KLM|1023|3000|.
            assertEquals("KLM 1023|3000|", Files.readString(dir.resolve("script")));
        } finally {
            touch.Stop();
            script.Stop();
        }
    }

    @Test
    void gdl90FollowsTheNewestForeFlightAnnouncementAndStops() throws Exception {
        hearTwoAirplanes();
        int ff = freePort(), first = freePort(), second = freePort();
        PrintStream out = System.out;
        // System.out is replaced by a stream that copies each byte into captured and on to the
        // real console, so the output's log lines can be searched. write is synchronized because
        // several threads may print at once.
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b) {
                captured.write(b);
                out.write(b);
            }
        }, true));
        // ffport is the UDP port where announcements are heard; reports are expected to follow the
        // port named in the newest announcement.
        IOutput output = start(new GDL90Output(), "127.0.0.1", 4000, "ffport", "" + ff);
        try (DatagramSocket app = new DatagramSocket()) {
            // After the first client registers, waiting 6 seconds lets the listener's receive
            // timeout pass before the second port is announced.
            for (int port : new int[] { first, second }) {
                byte[] hello = ("{\"App\":\"ForeFlight\",\"GDL90\":{\"port\":" + port + "}}").getBytes();
                // announced until heard, as the app does
                await("the client for port " + port, () -> {
                    try {
                        app.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), ff));
                    } catch (Exception e) {
                    }
                    return captured.toString().contains("registered for 127.0.0.1 port " + port);
                }, 5000);
                // past the listener's 5-second receive timeout
                if (port == first) Thread.sleep(6000);
            }
            // traffic reports for both airplanes; the first client stopped before the second started
            String log = captured.toString();
            assertTrue(log.contains(" GDL90:2"), log);
            int stopped = log.indexOf("[STOP] Thread for gdl90");
            assertTrue(stopped > log.indexOf("port " + first) && stopped < log.indexOf("port " + second), log);
            assertTrue(output.Stop());
        } finally {
            // System.out is restored even when an assertion fails, so later tests print to the
            // console again.
            System.setOut(out);
        }
    }
}
