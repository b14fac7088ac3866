/*
 * Round-trips GDL 90 frames: an Airplane built from flight, speed, heading, position and squawk
 * events is encoded by TrafficReportMessage.generate, framed by Crc.prepareMessage and parsed back
 * by MessageFactory.buildMessage. The parsed fields are then compared with the inputs. Other cases
 * flip one bit so the frame is refused, put flag and escape bytes into the address, and check the
 * heartbeat.
 */
package com.ralnevan.adsb_hub.domain.GDL90;

import static org.junit.jupiter.api.Assertions.*;

import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.FlightEvent;
import com.ralnevan.adsb_hub.domain.GeoEvent;
import com.ralnevan.adsb_hub.domain.HeadingEvent;
import com.ralnevan.adsb_hub.domain.IdentityEvent;
import com.ralnevan.adsb_hub.domain.SpeedEvent;

import org.junit.jupiter.api.Test;

public class GDL90Test {

    /**
     * Sets every field a traffic report carries so the round trip can compare each one; the squawk
     * is added with 5 rather than 17, and 7700 is expected back as emergency code 1.
     */
    private static Airplane airplane(int icao) {
        Airplane a = new Airplane(icao, null, false);
        FlightEvent flight = new FlightEvent();
        flight.number = "KLM1023";
        a.addEvent(flight, 17, "", null);
        SpeedEvent speed = new SpeedEvent();
        speed.horizontal = 212;
        speed.vertical = -640;
        a.addEvent(speed, 17, "", null);
        HeadingEvent heading = new HeadingEvent();
        heading.heading = 135;
        heading.isValid = true;
        a.addEvent(heading, 17, "", null);
        a.addEvent(new GeoEvent(40.7, -73.9, 3000, 135, 212, -640, System.currentTimeMillis()), 17, "", null);
        IdentityEvent squawk = new IdentityEvent();
        squawk.squawk = 7700;
        a.addEvent(squawk, 5, "", null);
        return a;
    }

    @Test
    void aTrafficReportComesBackFromItsFrame() {
        byte[] frame = Crc.prepareMessage(TrafficReportMessage.generate(airplane(0x4840D6)));
        TrafficReportMessage m = (TrafficReportMessage) MessageFactory.buildMessage(frame, frame.length);
        assertEquals(MessageType.TRAFFIC_REPORT, m.getType());
        assertEquals(0x4840D6, m.address);
        // The tolerance is 180/2^23 degrees, about 0.0000215, which is one step of the fixed-point
        // position.
        assertEquals(40.7, m.latitude, 180.0 / 0x800000);
        assertEquals(-73.9, m.longitude, 180.0 / 0x800000);
        assertEquals(3000, m.altitude);
        assertEquals(0x09, m.misc);
        assertEquals(212, m.horizontalVelocity);
        assertEquals(-640, m.verticalVelocity);
        assertEquals(135, m.track, 360.0 / 256);
        assertEquals("KLM1023", m.callSign);
        assertEquals(1, m.emergencyCode);
    }

    @Test
    void aFrameWithOneByteChangedIsRefused() {
        byte[] frame = Crc.prepareMessage(TrafficReportMessage.generate(airplane(0x4840D6)));
        // Flipping one bit inside the frame breaks its CRC, so buildMessage must return null.
        frame[10] ^= 0x01;
        assertNull(MessageFactory.buildMessage(frame, frame.length));
    }

    @Test
    void flagAndEscapeBytesInThePayloadSurviveTheEscaping() {
        byte[] frame = Crc.prepareMessage(TrafficReportMessage.generate(airplane(0x7E7D01)));
        for (int i = 1; i < frame.length - 1; i++) assertNotEquals(0x7E, frame[i] & 0xFF);
        // An escaped 0x7E travels as 0x7D followed by 0x7E XOR 0x20, which is 0x5E.
        assertEquals(0x7D, frame[3]);
        assertEquals(0x5E, frame[4]);
        TrafficReportMessage m = (TrafficReportMessage) MessageFactory.buildMessage(frame, frame.length);
        assertEquals(0x7E7D01, m.address);
    }

    @Test
    void theHeartbeatUsesTheSpecificationsCrcAndCarriesTheTime() {
        // the heartbeat example of the GDL 90 specification, whose CRC is 0x8BB3
        byte[] example = { 0x00, (byte) 0x81, 0x41, (byte) 0xDB, (byte) 0xD0, 0x08, 0x02 };
        assertTrue(Crc.checkCrc(example, 7, 0x8BB3));
        byte[] frame = Crc.prepareMessage(HeartbeatMessage.generate());
        HeartbeatMessage m = (HeartbeatMessage) MessageFactory.buildMessage(frame, frame.length);
        // Epoch seconds modulo 86400 give the seconds since midnight UTC; two seconds are allowed
        // between encoding and checking.
        assertEquals((System.currentTimeMillis() / 1000) % 86400, m.timestamp, 2);
        assertEquals(0x01, m.status2 & 0x01);
    }
}
