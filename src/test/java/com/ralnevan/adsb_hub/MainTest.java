/*
 * Starts the built program in a child JVM on a config file written to a temporary directory,
 * collecting its merged output in a background thread. Each test then drives the child through
 * local fake feeds, HTTP recorders and sockets, and checks what comes out. start blocks until the
 * child prints "Running in background", and the AfterEach method destroys whatever process is
 * still alive. The last two tests instead call Main in-process, swapping System.in or System.out
 * and restoring them afterwards.
 */
package com.ralnevan.adsb_hub;

import static com.ralnevan.adsb_hub.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The built program started on a config file in a child process, as the README starts it.
 */
public class MainTest {

    /**
     * The child of the current test; null in the tests that never call start.
     */
    private Process hub;
    private Thread reader;
    /**
     * Appended by the reader thread while the test thread polls it with indexOf. StringBuffer
     * synchronises these calls.
     */
    private final StringBuffer output = new StringBuffer();

    /**
     * Extra JVM arguments go before the main class name, so they become system properties of the
     * child, as the locale and proxy tests need.
     */
    private void start(String config, String... jvmArgs) throws Exception {
        Path dir = Files.createTempDirectory("adsb_hub");
        Files.writeString(dir.resolve("config.json"), config);
        // Uses the running JVM's java binary and class path, so the child runs the same compiled
        // classes and resources as the test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(jvmArgs));
        command.addAll(List.of(Main.class.getName(), "config.json"));
        // The working directory is the temporary one, so the relative "config.json" argument finds
        // the file just written. Stderr is merged in, so stack traces show up in output too.
        hub = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        InputStream in = hub.getInputStream();
        reader = new Thread(() -> {
            try {
                byte[] b = new byte[8192];
                // The loop ends when read returns -1 at the end of the child's output, or when the
                // stream fails.
                for (int n; (n = in.read(b)) > 0; ) output.append(new String(b, 0, n, StandardCharsets.UTF_8));
            } catch (Exception e) {
            }
        });
        reader.start();
        // Fails with an AssertionError naming the outputs after 30 s without the startup line.
        await("the outputs to start", () -> output.indexOf("Running in background") >= 0, 30000);
    }

    @AfterEach
    void stop() throws Exception {
        // destroy followed by waitFor makes sure the child is gone before the next test starts its
        // own.
        if (hub != null && hub.isAlive()) {
            hub.destroy();
            hub.waitFor();
        }
    }

    /**
     * Never throws, so it can sit inside await conditions. A reply comes back as content type, a
     * space, then the body, e.g. "image/png " plus the bytes as text. A failure comes back as the
     * exception's toString.
     */
    private static String get(String url) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = con.getInputStream()) {
                return con.getContentType() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    void startsOnAConfigFileServesKmlAndStopsOnSigterm() throws Exception {
        // The fake receiver sends no header, then the three KLM Beast frames to every client every
        // half second.
        try (ServerSocket receiver = serve(new byte[0], beast(KLM_IDENT, KLM_EVEN, KLM_ODD))) {
            int kml = freePort();
            start("{ \"input\": [ { \"type\":\"beast_tcp\", \"name\":\"dump1090\", \"host\":\"127.0.0.1\", \"port\":" + receiver.getLocalPort() + " } ],"
                    + " \"output\": [ { \"type\":\"kml\", \"name\":\"Realtime KML Service\", \"host\":\"127.0.0.1\", \"port\":" + kml + ", \"interval\":\"5\" } ] }");
            assertTrue(output.indexOf("dump1090 started: OK") >= 0, output.toString());
            assertTrue(output.indexOf("Realtime KML Service started: OK") >= 0, output.toString());
            String base = "http://127.0.0.1:" + kml;
            assertTrue(get(base + "/kml").contains("<href>" + base + "/realtime</href>"));
            // KML coordinates start with longitude, so this waits for the decoded -73.8999… to
            // appear.
            await("the airplane's position in /realtime", () -> get(base + "/realtime").contains("<coordinates>-73.8999"), 10000);
            String realtime = get(base + "/realtime");
            // targetId is written in decimal, so 0x4840D6 is matched as "4735190".
            assertTrue(realtime.contains("targetId=\"" + 0x4840D6 + "\"") && realtime.contains("KLM1023"), realtime);
            // B738 in the aircraft data gives the m2 icon
            assertTrue(realtime.contains(base + "/img/m2-36.png"), realtime);
            assertTrue(get(base + "/img/m2-36.png").startsWith("image/png"));
            // SIGTERM through the handle, which leaves the output pipe open for the shutdown hook
            hub.toHandle().destroy();
            // waitFor plus the reader join make sure the shutdown messages are in output before
            // the asserts read it.
            hub.waitFor();
            reader.join(5000);
            assertTrue(output.indexOf("Realtime KML Service stopped: OK") >= 0, output.toString());
            assertTrue(output.toString().trim().endsWith("DONE!"), output.toString());
        }
    }

    @Test
    void avrAndOpenSkyInputsFeedTheAirplanes() throws Exception {
        // OpenSky's "time" and state timestamps are in seconds, so the epoch milliseconds are
        // divided down.
        long now = System.currentTimeMillis() / 1000;
        // the query's numbers take points, whatever the locale
        try (Recorder opensky = new Recorder(r -> r.uri.matches("/states/all\\?lamin=[0-9.-]+&lomin=[0-9.-]+&.*")
                ? "{\"time\":" + now + ",\"states\":[[\"abc123\",\"DAL42   \",\"Sample\"," + now + "," + now + ",-73.8,40.6,900.0,false,200.0,90.0,0.0,null,null,\"2200\",false,0]]}"
                : "{}")) {
            // Each port is free when probed but closed again, so the child can bind it.
            int avr = freePort(), kml = freePort();
            // The German locale arguments are what give the query-pattern check its point, since
            // that locale writes decimals with a comma.
            start("{ \"input\": [ { \"type\":\"avr\", \"name\":\"avr\", \"host\":\"127.0.0.1\", \"port\":" + avr + " },"
                    + " { \"type\":\"opensky\", \"name\":\"OpenSky feed\", \"host\":\"http://127.0.0.1:" + opensky.port() + "\", \"latitude\":\"40.6\", \"longitude\":\"-73.8\", \"radius\":\"50\", \"interval\":\"3\" } ],"
                    + " \"output\": [ { \"type\":\"kml\", \"name\":\"Realtime KML Service\", \"host\":\"127.0.0.1\", \"port\":" + kml + " } ] }",
                    "-Duser.language=de", "-Duser.country=DE");
            // The test connects as a client, so the avr input must be listening on its port.
            try (Socket s = new Socket("127.0.0.1", avr)) {
                // every frame of TEST10 holds the byte 0x10
                s.getOutputStream().write(("*" + TEST10_IDENT + ";\n*" + TEST10_EVEN + ";\n*" + TEST10_ODD + ";\n").getBytes());
                s.getOutputStream().flush();
                String url = "http://127.0.0.1:" + kml + "/realtime";
                // 0xABC123 is the address in the OpenSky state ("abc123"), and 0x3C1010 is TEST10.
                // Both must show up, so each input has to have fed the shared airplanes.
                await("both airplanes in /realtime", () -> get(url).contains("targetId=\"" + 0x3C1010 + "\"") && get(url).contains("targetId=\"" + 0xABC123 + "\""), 15000);
                assertTrue(get(url).contains("TEST10"), get(url));
            }
        }
    }

    @Test
    void appLearnsTheSmartWatchPortAndBothPortsAnswer() throws Exception {
        String lines = "MSG,1,1,1,4840D6,1,,,,,KLM1023,,,,,,,,,,,0\r\nMSG,3,1,1,4840D6,1,,,,,,3000,,,40.70,-73.90,,,0,0,0,0\r\n";
        // BaseStation text lines: a type 1 identification and a type 3 position for 4840D6, resent
        // every half second.
        try (ServerSocket receiver = serve(new byte[0], lines.getBytes())) {
            int bonjour = freePort(), watch = freePort();
            // The input's color setting is expected to come back on the airplane in the
            // smart-watch reply.
            start("{ \"input\": [ { \"type\":\"sbs3_tcp\", \"name\":\"sbs3_tcp\", \"host\":\"127.0.0.1\", \"port\":" + receiver.getLocalPort() + ", \"color\":\"#FF0000\" } ],"
                    + " \"output\": [ { \"type\":\"bonjour\", \"name\":\"ADSB Hub\", \"host\":\"127.0.0.1\", \"port\":" + bonjour + " },"
                    + " { \"type\":\"smartwatch\", \"name\":\"Watch\", \"host\":\"127.0.0.1\", \"port\":" + watch + " } ] }");
            assertTrue(output.indexOf("Watch started: OK") >= 0, output.toString());
            // Request 90 on the bonjour port must report the port the smart-watch output
            // registered when it started.
            assertTrue(ask(bonjour, (byte) 90, (byte) 0, (byte) 0).contains("\"smartWatchPort\":" + watch));
            await("the airplane's position on the smart-watch port", () -> ask(watch, (byte) 0, (byte) 0, (byte) 0).contains("\"latitude\":40.7"), 10000);
            String airplanes = ask(watch, (byte) 0, (byte) 0, (byte) 0);
            assertTrue(airplanes.contains("\"icao\":\"4840D6\"") && airplanes.contains("\"color\":\"#FF0000\""), airplanes);
            // Request 7 carries the three address bytes of 4840D6 and is answered with that
            // airplane, including its track.
            String one = ask(bonjour, (byte) 7, (byte) 0x48, (byte) 0x40, (byte) 0xD6);
            assertTrue(one.contains("\"track\":[{") && one.contains("\"latitude\":40.7"), one);
            // request 13 with a known airport code: airplanes and geo zones
            String zones = ask(bonjour, (byte) 13, (byte) 0, (byte) 0, (byte) 'K', (byte) 'J', (byte) 'F', (byte) 'K');
            assertTrue(zones.contains("\"geoevents\":[]") && zones.contains("\"icao\":\"4840D6\""), zones);
        }
    }

    @Test
    void apnSendsAnEmergencySquawkHeldThirtySeconds() throws Exception {
        // alternating speeds keep the airplane's events, and so the airplane, fresh
        String lines = "MSG,1,1,1,40621D,1,,,,,EZY12AB,,,,,,,,,,,0\r\nMSG,6,1,1,40621D,1,,,,,,,,,,,,7700,0,1,0,0\r\n"
                + "MSG,4,1,1,40621D,1,,,,,,,200,90,,,0,,0,0,0,0\r\nMSG,4,1,1,40621D,1,,,,,,,201,90,,,0,,0,0,0,0\r\n";
        // The proxy properties route the child's plain-HTTP posts through the Recorder, which
        // answers "OK" and keeps every request.
        try (ServerSocket receiver = serve(new byte[0], lines.getBytes()); Recorder proxy = new Recorder(r -> "OK")) {
            start("{ \"input\": [ { \"type\":\"sbs3_tcp\", \"name\":\"sbs3_tcp\", \"host\":\"127.0.0.1\", \"port\":" + receiver.getLocalPort() + " } ],"
                    + " \"output\": [ { \"type\":\"apn\", \"name\":\"Push notifications\", \"user_key\":\"12345\" } ] }",
                    "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxy.port());
            // Waits up to 75 s, longer than the thirty seconds the squawk must be held before the
            // notification is sent.
            await("the notification", () -> proxy.posted().contains("apn_send.php"), 75000);
            // the aircraft data names 40621D G-EZAA, an A319
            assertTrue(proxy.posted().contains("\"data\":\"G-EZAA squawk 7700 (Emergency) EZY12AB A319\""), proxy.posted());
            assertTrue(proxy.posted().contains("\"user_key\":\"12345\""), proxy.posted());
        }
    }

    @Test
    void theConfigWizardWritesAConfigFile() throws Exception {
        Path file = Files.createTempDirectory("adsb_hub").resolve("config.json");
        InputStream in = System.in;
        System.setIn(new java.io.ByteArrayInputStream(("1\nbeast_tcp\n127.0.0.1\n30005\n2\nsmartwatch\n5567\n3\n" + file + "\n0\n").getBytes()));
        try {
            Main.main(new String[] { "config" });
        } finally {
            System.setIn(in);
        }
        JSONObject config = (JSONObject) new JSONParser().parse(Files.readString(file));
        JSONObject input = (JSONObject) ((JSONArray) config.get("input")).get(0);
        assertEquals("beast_tcp", input.get("type"));
        // json-simple parses whole numbers as Long, hence 30005L.
        assertEquals(30005L, input.get("port"));
        assertEquals("smartwatch", ((JSONObject) ((JSONArray) config.get("output")).get(0)).get("type"));
        // input that ends before the exit command ends the wizard too
        System.setIn(new java.io.ByteArrayInputStream("2\nsmartwatch\n".getBytes()));
        try {
            Main.main(new String[] { "config" });
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void testCameraRunsACommandLineAndEchoesItsOutput() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Auto-flush, so every println reaches the buffer before the asserts read it.
        System.setOut(new PrintStream(captured, true));
        try {
            // more than two words: the rest is one argument
            Main.TestCamera("sh -c echo camera-ok");
            // two words are the program and its argument
            Main.TestCamera("echo camera-two");
        } finally {
            System.setOut(out);
        }
        // Each command's own output must come before the "Ran command" line that echoes it.
        assertTrue(captured.toString().contains("camera-ok\nRan command sh -c echo camera-ok"), captured.toString());
        assertTrue(captured.toString().contains("camera-two\nRan command echo camera-two"), captured.toString());
    }
}
