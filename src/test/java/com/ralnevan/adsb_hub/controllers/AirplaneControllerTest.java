/*
 * Tests AirplaneController in-process, mostly by feeding it frames through the decoders and
 * reading back the airplanes, events and lookups it answers. They cover merging frames from
 * several inputs and decoding a position from a frame pair. They also cover frames that only
 * update known airplanes, event polling by timestamp, HTTP posts, airport and aircraft data, list
 * caching and Comm-B and altitude decoding. JUnit creates a new test-class instance per test, so
 * each test gets a fresh controller.
 */
package com.ralnevan.adsb_hub.controllers;

import static com.ralnevan.adsb_hub.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ralnevan.adsb_hub.TestSupport.Recorder;
import com.ralnevan.adsb_hub.decoders.BeastBinary;
import com.ralnevan.adsb_hub.decoders.ModeS;
import com.ralnevan.adsb_hub.decoders.SBSText;
import com.ralnevan.adsb_hub.domain.AltitudeEvent;
import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.GeoEvent;
import com.ralnevan.adsb_hub.domain.HeadingSpeedReport;
import com.ralnevan.adsb_hub.domain.TrackTurnReport;
import com.ralnevan.adsb_hub.domain.JsonEvents;
import com.ralnevan.adsb_hub.interfaces.IGeoEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

public class AirplaneControllerTest {

    private final AirplaneController controller = new AirplaneController();

    @Test
    void framesFromTwoInputsLandOnOneAirplane() {
        // The last argument is the color; it is null here and "#FF0000" for the text line below,
        // which is what hasColor reflects.
        new BeastBinary(controller).Process(beast(KLM_IDENT), 0, beast(KLM_IDENT).length, "", null);
        byte[] text = "MSG,3,1,1,4840D6,1,,,,,,3000,,,40.70,-73.90,,,0,0,0,0\r\n".getBytes();
        new SBSText(controller).Process(text, 0, text.length, "", "#FF0000");
        Airplane[] airplanes = controller.getAirplanesByType((byte) 0, (byte) 0, "", 0);
        // The identification came by Beast and the altitude and position by BaseStation text, yet
        // both must land on one airplane.
        assertEquals(1, airplanes.length);
        assertEquals("KLM1023", airplanes[0].getFlightNumber());
        assertEquals(3000, airplanes[0].getAltitude());
        assertTrue(airplanes[0].hasColor());
    }

    @Test
    void evenOddPositionPairGivesAPositionAndReachesTheGeoEventHandlers() {
        List<GeoEvent> seen = new ArrayList<>();
        controller.addGeoEventHandler(new IGeoEventHandler() {
            public boolean Process(Airplane a, GeoEvent ge) { return seen.add(ge); }
            public JSONObject getJson() { return null; }
        });
        ModeS modeS = new ModeS(controller);
        // The second argument is the same one used for every extended-squitter frame in these
        // tests.
        modeS.Process(msg(KLM_EVEN), 17, "", null);
        // One frame of the pair alone leaves the latitude at 0.0.
        assertEquals(0.0, controller.getAirplane(0x4840D6, 17, false, false, null).getLatitude());
        modeS.Process(msg(KLM_ODD), 17, "", null);
        Airplane a = controller.getAirplane(0x4840D6, 17, false, false, null);
        assertEquals(40.70, a.getLatitude(), 0.001);
        assertEquals(-73.90, a.getLongitude(), 0.001);
        // The completed position reaches the registered handler once, carrying the altitude
        // decoded earlier.
        assertEquals(1, seen.size());
        assertEquals(3000, seen.get(0).altitude);
    }

    @Test
    void addressParityFramesNeedAKnownAirplaneAndCreateNone() {
        ModeS modeS = new ModeS(controller);
        // Processed before any identification, this frame must leave the controller with no
        // airplanes.
        modeS.Process(msg(EZY_SQUAWK), 5, "", null);
        assertEquals(0, controller.getAirplanesByType((byte) 0, (byte) 0, "", 0).length);
        modeS.Process(msg(EZY_IDENT), 17, "", null);
        modeS.Process(msg(EZY_SQUAWK), 5, "", null);
        // Once the identification has created the airplane, the same frame sets its squawk.
        assertEquals(7700, controller.getAirplane(0x40621D, 5, false, false, null).getSquawk());
        // With both flags false, getAirplane only looks up: an unknown address gives null.
        assertNull(controller.getAirplane(0x123456, 5, false, false, null));
    }

    @Test
    void jsonEventsAnswerOnlyEventsNewerThanTheLastTimestamp() throws Exception {
        // Switched on before the first frame, so the identification's event is among those
        // answered.
        controller.recordAllEvents();
        new ModeS(controller).Process(msg(KLM_IDENT), 17, "", null);
        JsonEvents first = controller.getJsonEvents(0);
        JSONArray airplanes = (JSONArray) first.events.get("airplanes");
        assertEquals(1, airplanes.size());
        assertEquals(1, ((JSONArray) ((JSONObject) airplanes.get(0)).get("events")).size());
        // Asking from the latest timestamp answers no airplanes and keeps the same timestamp, so
        // polls can repeat without duplicates.
        JsonEvents none = controller.getJsonEvents(first.latestEventTimestamp);
        assertEquals(0, ((JSONArray) none.events.get("airplanes")).size());
        assertEquals(first.latestEventTimestamp, none.latestEventTimestamp);
        // A few milliseconds of delay so the next event's timestamp differs from the first one's.
        Thread.sleep(5);
        AltitudeEvent altitude = new AltitudeEvent();
        altitude.altitude = 2500;
        controller.getAirplane(0x4840D6, 17, false, false, null).addEvent(altitude, 17, "", null);
        JsonEvents next = controller.getJsonEvents(first.latestEventTimestamp);
        JSONObject airplane = (JSONObject) ((JSONArray) next.events.get("airplanes")).get(0);
        assertEquals(1, ((JSONArray) airplane.get("events")).size());
        assertTrue(next.latestEventTimestamp > first.latestEventTimestamp);
    }

    @Test
    void executePostSendsTheBodyHeadersAndBasicAuthentication() throws Exception {
        try (Recorder server = new Recorder(r -> "answer")) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Access-Token", "token");
            String url = "http://127.0.0.1:" + server.port() + "/post";
            // The é checks that the body arrives intact as UTF-8, and the header map must reach
            // the server unchanged.
            assertEquals("answer", controller.executePost("test", headers, "user", "secret", url, "{\"a\":\"é\"}"));
            assertEquals("{\"a\":\"é\"}", server.requests.get(0).body);
            assertEquals("token", server.requests.get(0).headers.getFirst("X-Access-Token"));
            // The Basic-scheme Authorization header is built from the user and password arguments.
            assertEquals("Basic dXNlcjpzZWNyZXQ=", server.requests.get(0).headers.getFirst("Authorization"));
            assertEquals("answer", controller.executePost("test", null, null, null, url, "{}"));
            // With a null user and password, no Authorization header is sent.
            assertNull(server.requests.get(1).headers.getFirst("Authorization"));
        }
        // Nothing listens on a probed free port, so the failed connection must make executePost
        // answer null instead of throwing.
        assertNull(controller.executePost("test", null, null, null, "http://127.0.0.1:" + freePort() + "/", "{}"));
    }

    @Test
    void onlyAKnownAirportCodeBecomesTheCurrentAirport() {
        assertNull(controller.getCurrentAirportItem());
        assertTrue(controller.setAirportIcao("KJFK"));
        // An unknown code answers false and leaves KJFK current, as the asserts below show.
        assertFalse(controller.setAirportIcao("ZZZZ"));
        assertEquals("JFK", controller.getCurrentAirportItem().iata);
        assertEquals(40.6398, controller.getCurrentAirportItem().latitude, 0.0001);
    }

    @Test
    void aircraftDataIsFoundByAddressAndByTail() {
        assertEquals("B738", controller.getAircraftItem(0x4840D6).type);
        assertEquals("4840D6", controller.getIcao24ByTail("PH-BXA"));
        assertNull(controller.getAircraftItem(0x123456));
        assertNull(controller.getIcao24ByTail("N0NE"));
    }

    @Test
    void aCacheIntervalAnswersTheSameAirplanesUntilItPasses() {
        // With both flags true, getAirplane creates the airplane, so the second call below adds a
        // second one.
        controller.getAirplane(1, 17, true, true, null);
        Airplane[] cached = controller.getAirplanesByType((byte) 0, (byte) 0, "", 60);
        controller.getAirplane(2, 17, true, true, null);
        // Within the 60 interval, the very same array comes back even though a new airplane
        // exists.
        assertSame(cached, controller.getAirplanesByType((byte) 0, (byte) 0, "", 60));
        // An interval of 0 bypasses the cache and counts both.
        assertEquals(2, controller.getAirplanesByType((byte) 0, (byte) 0, "", 0).length);
    }

    @Test
    void aFixFromAWebFeedIsRecordedOnce() {
        Airplane a = controller.getAirplane(0xA1B2C3, 0x63, true, false, null);
        // The fix is one second old, as a web feed's reports usually are when they arrive.
        GeoEvent fix = new GeoEvent(40.6, -73.8, 35000, 90, 450, 0, System.currentTimeMillis() - 1000);
        a.addEvent(fix, 0x63, "", null);
        // Added once, the fix must be counted once.
        assertEquals(1, fix.occurencies);
    }

    @Test
    void commBRepliesKeepNegativeHeadingsTracksAndRates() {
        // BDS 6,0: heading -90, 250 kt, Mach 0.4, descending 1024 ft/min
        HeadingSpeedReport hs = ModeS.IsBDS60(new int[] { 0, 0, 0, 0, 0xE0, 0x09, 0xF5, 25, 0x3F, 0, 0, 0, 0, 0 });
        assertEquals(-90.0, hs.magneticHeading, 0.001);
        assertEquals(-1024, ((Number) hs.toJson().get("barometricAltitudeRate")).intValue());
        assertEquals(-90.0, ((Number) hs.toJson().get("magneticHeading")).doubleValue(), 0.001);
        // BDS 5,0: left wing down, track -90, 400 kt over ground, 420 kt true
        TrackTurnReport tt = ModeS.IsBDS50(new int[] { 0, 0, 0, 0, 0xF8, 0x1C, 0x01, 50, 0, 0x04, 210, 0, 0, 0 });
        assertEquals(-90.0, tt.trackAngle, 0.001);
        assertTrue(((Number) tt.toJson().get("rollAngle")).doubleValue() < 0);
        assertEquals(-90.0, ((Number) tt.toJson().get("trackAngle")).doubleValue(), 0.001);
    }

    @Test
    void aGillhamCodedAltitudeInAnAirbornePositionIsDecoded() {
        // KLM1023's even position with 3000 ft in Gillham code (Q bit clear), and its new parity
        int[] m = msg(KLM_EVEN);
        // Only the altitude byte is swapped; the address and position bytes stay as they are.
        m[5] = 0x26;
        // The parity is recomputed so the changed frame carries parity that matches its new
        // content.
        int crc = ModeS.CalculateCRC(m);
        // The 24-bit result fills the last three bytes high byte first, e.g. 0xABCDEF gives 0xAB,
        // 0xCD, 0xEF.
        m[11] = crc >> 16;
        m[12] = (crc >> 8) & 0xff;
        m[13] = crc & 0xff;
        new ModeS(controller).Process(m, 17, "", null);
        assertEquals(3000, controller.getAirplane(0x4840D6, 17, false, false, null).getAltitude());
    }
}
