package com.ralnevan.adsb_hub.outputs;

import static com.ralnevan.adsb_hub.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ralnevan.adsb_hub.TestSupport.Recorder;
import com.ralnevan.adsb_hub.controllers.AirplaneController;
import com.ralnevan.adsb_hub.decoders.ModeS;
import com.ralnevan.adsb_hub.interfaces.IOutput;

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
        ModeS modeS = new ModeS(controller);
        for (String frame : new String[] { KLM_IDENT, KLM_EVEN, KLM_ODD, TEST10_IDENT, TEST10_EVEN, TEST10_ODD }) {
            modeS.Process(msg(frame), 17, "", null);
        }
    }

    private IOutput start(IOutput output, String host, int port, String... params) {
        output.setAirportController(controller);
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
            IOutput output = start(new LametricOutput(), "127.0.0.1", clock.port(), "access_token", "token", "latitude", "40.69", "longitude", "-73.89");
            try {
                await("a push", () -> clock.requests.size() > 0, 5000);
                assertEquals(LametricOutput.PUSH_PATH, clock.requests.get(0).uri);
                assertEquals("token", clock.requests.get(0).headers.getFirst("X-Access-Token"));
                assertTrue(clock.requests.get(0).body.matches("\\{\"frames\":\\[\\{\"text\":\"KLM1023 3000ft 0\\.\\dmi\"}]}"), clock.requests.get(0).body);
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
                assertEquals("Basic ZWxhc3RpYzpzZWNyZXQ=", server.requests.get(0).headers.getFirst("Authorization"));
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
        IOutput output = start(new GeoEventOutput(), null, 0, "latitude", "40.68", "longitude", "-73.85", "radius", "10",
                "min_altitude", "2000", "max_altitude", "4000", "command", "/bin/sh -c echo {icao24} {callsign} {altitude} >> " + file);
        try {
            hearTwoAirplanes();
            await("the command", () -> Files.exists(file) && file.toFile().length() > 0, 5000);
            Thread.sleep(1500);
            // TEST10 flies at 1500 ft, below the cylinder
            assertEquals("4840D6 KLM1023 3000\n", Files.readString(file));
        } finally {
            output.Stop();
        }
    }
}
