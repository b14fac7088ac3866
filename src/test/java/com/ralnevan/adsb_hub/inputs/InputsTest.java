/*
 * Joins each input to its decoder and one AirplaneController, then feeds it from a local peer. TCP
 * inputs read from a ServerSocket made by serve, the web input polls a Recorder HTTP server, feed
 * info reads a temp file, and some decoders get bytes directly. Each test polls the controller
 * with await until the airplane appears, then checks its fields. Every started input is stopped in
 * finally so no thread or socket outlives its test.
 */
package com.ralnevan.adsb_hub.inputs;

import static com.ralnevan.adsb_hub.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ralnevan.adsb_hub.TestSupport.Recorder;
import com.ralnevan.adsb_hub.controllers.AirplaneController;
import com.ralnevan.adsb_hub.decoders.ADSB1090;
import com.ralnevan.adsb_hub.decoders.AVRText;
import com.ralnevan.adsb_hub.decoders.BeastBinary;
import com.ralnevan.adsb_hub.decoders.JsonText;
import com.ralnevan.adsb_hub.decoders.OpenSkyText;
import com.ralnevan.adsb_hub.decoders.SBSBinary;
import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;
import com.ralnevan.adsb_hub.interfaces.IInput;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Each input joined to its decoder and the controller as Main joins them.
 */
public class InputsTest {

    /**
     * JUnit makes a new instance for each test, so each test's lookups see only the airplanes
     * heard in that test.
     */
    private final AirplaneController controller = new AirplaneController();

    private Airplane airplane(int icao) {
        return controller.getAirplane(icao, 0, false, false, null);
    }

    /**
     * Start must report success; the port is widened to long because the field holds a Long.
     */
    private void connect(IInput input, int port) {
        input.host = "127.0.0.1";
        input.port = (long) port;
        assertTrue(input.Start());
    }

    @Test
    void sbsTcpInputDecodesBaseStationPacketsAndSkipsABadCrc() throws Exception {
        byte[] bad = sbs(EZY_IDENT);
        bad[bad.length - 1] ^= 0x01;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // TEST10's packets hold doubled 0x10 bytes
        data.writeBytes(sbs(KLM_IDENT, KLM_EVEN, KLM_ODD, TEST10_IDENT));
        data.writeBytes(bad);
        IInput input = new SBSTcpInput(131072);
        input.setBinaryProcessor(new SBSBinary(controller));
        try (ServerSocket receiver = serve(new byte[0], data.toByteArray())) {
            connect(input, receiver.getLocalPort());
            // Latitude stays 0 until a position is decoded from both the even and the odd frame,
            // so a non-zero value means both were read.
            await("KLM1023's position and TEST10", () -> airplane(0x4840D6) != null && airplane(0x4840D6).getLatitude() != 0 && airplane(0x3C1010) != null, 5000);
            assertEquals("KLM1023", airplane(0x4840D6).getFlightNumber());
            assertEquals(3000, airplane(0x4840D6).getAltitude());
            assertEquals("TEST10", airplane(0x3C1010).getFlightNumber());
            assertNull(airplane(0x40621D));
        } finally {
            input.Stop();
        }
    }

    @Test
    void sbsBinaryAcceptsThePublishedExamplePacket() {
        // The packet is DLE STX, type 0x05, four further bytes, a 14-byte message, DLE ETX, and
        // then the CRC bytes 0xB6 and 0x52.
        byte[] example = hex("100205" + "00E83D3C" + "A00006BCFBB345247FC48E484C53" + "1003B652");
        assertTrue(new SBSBinary(controller).Process(example, 0, example.length, "", null));
        example[example.length - 1] = 0x53;
        assertFalse(new SBSBinary(controller).Process(example, 0, example.length, "", null));
    }

    @Test
    void rtlTcpInputDemodulatesIqSamples() throws Exception {
        // The 12-byte rtl_tcp header is the RTL0 magic, tuner type 5 and 29 gain values.
        byte[] header = { 'R', 'T', 'L', '0', 0, 0, 0, 5, 0, 0, 0, 29 };
        IInput input = new RtlTcpInput(131072, 1);
        input.setBinaryProcessor(new ADSB1090(controller));
        try (ServerSocket receiver = serve(header, iq(KLM_IDENT, KLM_EVEN, KLM_ODD, EZY_SQUAWK))) {
            connect(input, receiver.getLocalPort());
            await("KLM1023's position", () -> airplane(0x4840D6) != null && airplane(0x4840D6).getLatitude() != 0, 5000);
            assertEquals("KLM1023", airplane(0x4840D6).getFlightNumber());
        } finally {
            input.Stop();
        }
    }

    @Test
    void adsbExchangeInputHandsOnOnlyJsonObjects() throws Exception {
        String json = "{\"ac\":[{\"hex\":\"a1b2c3\",\"flight\":\"DAL42   \",\"lat\":40.6,\"lon\":-73.8,\"alt_baro\":35000,\"gs\":450,\"track\":90,\"baro_rate\":0,\"squawk\":\"2200\",\"mlat\":[\"lat\"]}],\"now\":" + System.currentTimeMillis() + "}";
        List<String> handed = new CopyOnWriteArrayList<>();
        IBinaryProcessor decoder = new JsonText(controller);
        IInput input = new ADSBExchangeInput2();
        // Records each byte range the input hands on, then passes it to the JSON decoder; add
        // returns true, so the decoder always runs.
        input.setBinaryProcessor((b, o, l, t, c) -> handed.add(new String(b, o, l)) && decoder.Process(b, o, l, t, c));
        input.params.put("latitude", "40.6");
        input.params.put("longitude", "-73.8");
        input.params.put("interval", "3");
        input.params.put("mlat_color", "#00FF00");
        AtomicInteger calls = new AtomicInteger();
        // Only the exact query path, with six-decimal coordinates and distance 10, gets data: HTML
        // on the first call and the JSON after that. Any other path gets an empty object.
        try (Recorder service = new Recorder(r -> r.uri.equals("/api/aircraft/v2/lat/40.600000/lon/-73.800000/dist/10/")
                ? (calls.incrementAndGet() == 1 ? "<html>busy</html>" : json) : "{}")) {
            input.host = "http://127.0.0.1:" + service.port() + "/api";
            assertTrue(input.Start());
            await("DAL42", () -> airplane(0xA1B2C3) != null, 10000);
            assertFalse(handed.isEmpty());
            // Every handed string must equal the JSON reply, so neither the HTML page nor any
            // other body may reach the decoder.
            assertTrue(handed.stream().allMatch(json::equals), handed.toString());
            assertEquals("DAL42", airplane(0xA1B2C3).getFlightNumber());
            // The mlat field together with the mlat_color parameter is expected to give the
            // airplane a color.
            assertTrue(airplane(0xA1B2C3).hasColor());
        } finally {
            input.Stop();
        }
    }

    @Test
    void feedInfoInputPublishesTheFilesLines() throws Exception {
        Path file = Files.createTempFile("feed", ".txt");
        // Each line becomes one entry; text and URL are split at the three bars, and a line
        // without them still gives its text.
        Files.writeString(file, "Sample feed|||http://127.0.0.1/feed\nStand-in receivers\n");
        IInput input = new FeedInfoInput(controller);
        input.params.put("path", file.toString());
        try {
            assertTrue(input.Start());
            JSONObject first = (JSONObject) controller.getFeedInfo().get(0);
            assertEquals("Sample feed", first.get("text"));
            assertEquals("http://127.0.0.1/feed", first.get("url"));
            assertEquals("Stand-in receivers", ((JSONObject) controller.getFeedInfo().get(1)).get("text"));
            assertEquals("Source", ((JSONObject) controller.getFeedInfo().get(2)).get("text"));
        } finally {
            input.Stop();
        }
    }

    @Test
    void beastBinaryCollapsesTheDoubledEscapeBytesOfAFrame() {
        byte[] frame = beast(KLM_IDENT);
        // a timestamp ending in 0x1a, which the stream sends twice
        frame[7] = 0x1a;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Indices 0..7 are the 0x1a start byte, the type byte and six timestamp bytes, so index 7
        // is the last timestamp byte. Writing one more 0x1a after it doubles that byte as the
        // stream does, and the decoder must collapse the pair to find the message.
        data.write(frame, 0, 8);
        data.write(0x1a);
        data.write(frame, 8, frame.length - 8);
        new BeastBinary(controller).Process(data.toByteArray(), 0, data.size(), "", null);
        assertEquals("KLM1023", airplane(0x4840D6).getFlightNumber());
    }

    @Test
    void avrTcpInputStopsWhileAClientIsConnected() throws Exception {
        IInput input = new AVRTcpInput();
        input.setBinaryProcessor(new AVRText(controller));
        connect(input, freePort());
        await("the server", () -> { try (Socket s = new Socket("127.0.0.1", input.port.intValue())) { return true; } catch (Exception e) { return false; } }, 5000);
        // After one AVR line the client stays connected and idle, so Stop must end the server
        // while that connection is open; the preemptive timeout aborts the call after five
        // seconds.
        try (Socket client = new Socket("127.0.0.1", input.port.intValue())) {
            client.getOutputStream().write(("*" + KLM_IDENT + ";\n").getBytes());
            await("KLM1023", () -> airplane(0x4840D6) != null, 5000);
            // the idle client still holds its connection
            assertTimeoutPreemptively(Duration.ofSeconds(5), input::Stop);
        }
    }

    @Test
    void openSkyTextKeepsTheFractionOfTheVerticalRate() {
        long now = System.currentTimeMillis() / 1000;
        // In the OpenSky states array, longitude comes before latitude, 900.0 is the barometric
        // altitude in metres and 2.7 is the vertical rate in m/s.
        byte[] json = ("{\"time\":" + now + ",\"states\":[[\"abc123\",\"DAL42   \",\"Sample\"," + now + "," + now
                + ",-73.8,40.6,900.0,false,200.0,90.0,2.7,null,null,\"2200\",false,0]]}").getBytes();
        // 2.7 m/s times 196.85 gives 531.5 ft/min, kept as 531; rounding the rate to 3 m/s first
        // would give about 590.
        new OpenSkyText(controller).Process(json, 0, json.length, "", null);
        // 2.7 m/s is 531.5 ft/min
        assertEquals(531, airplane(0xABC123).getVerticalSpeed());
    }
}
