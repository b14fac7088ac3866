/*
 * Decodes raw Mode S replies, held as one byte value per array element with the 24-bit parity
 * field in the last three, and turns them into events on aircraft held by the airplane controller.
 * Process first checks parity. For DF 11 and 17 it compares a computed CRC with the received
 * parity and can repair one flipped bit. For address/parity formats it recovers the overlaid
 * address and accepts the reply only if exactly one aircraft within one of that address was heard
 * in the last minute. It then dispatches on the format to the altitude, squawk, ADS-B
 * identification/position/velocity and Comm-B register decoders, each building an event for
 * Airplane.addEvent, while StatManager counters record totals, repairs, errors and registers seen.
 */
package com.ralnevan.adsb_hub.decoders;

import com.ralnevan.adsb_hub.StatManager;
import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.AltitudeEvent;
import com.ralnevan.adsb_hub.domain.FlightEvent;
import com.ralnevan.adsb_hub.domain.HeadingEvent;
import com.ralnevan.adsb_hub.domain.HeadingSpeedReport;
import com.ralnevan.adsb_hub.domain.IdentityEvent;
import com.ralnevan.adsb_hub.domain.PositionEvent;
import com.ralnevan.adsb_hub.domain.SpeedEvent;
import com.ralnevan.adsb_hub.domain.TrackTurnReport;
import com.ralnevan.adsb_hub.domain.VerticalIntentionEvent;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;

public class ModeS {

    /**
     * Indexed by a 6-bit character code: 1–26 give letters, 32 a space and 48–57 digits; every
     * other code gives '?', which getFlightEvent turns into a space.
     */
    private static String aisCharset = "?ABCDEFGHIJKLMNOPQRSTUVWXYZ????? ???????????????0123456789??????";
    /**
     * Source of aircraft lookup and creation by address, and of the geo event handlers passed
     * along with position events.
     */
    private IAirplaneController airplaneController;

    // CRC-24 contribution of each of the 112 message bits; the parity bits at the tail contribute nothing
    private static long crcTable[] = {
            3749354L, 1874677L, 15841150L, 7920575L, 12818395L, 10367465L, 11592432L,
            5796216L, 2898108L, 1449054L, 724527L, 16416019L, 8569997L, 12490818L, 6245409L, 13655060L, 6827530L,
            3413765L, 15069574L, 7534787L, 13010533L, 10271030L, 5135515L, 14210121L, 9670688L, 4835344L, 2417672L,
            1208836L, 604418L, 302209L, 16626756L, 8313378L, 4156689L, 14699660L, 7349830L, 3674915L, 14939029L,
            9307086L, 4653543L, 14449399L, 9553791L, 11999675L, 10778329L, 11387240L, 5693620L, 2846810L, 1423405L,
            16066066L, 8033033L, 12759936L, 6379968L, 3189984L, 1594992L, 797496L, 398748L, 199374L, 99687L, 16726199L,
            8414815L, 12568875L, 10493585L, 11531596L, 5765798L, 2882899L, 15336621L, 9107538L, 4553769L, 14500880L,
            7250440L, 3625220L, 1812610L, 906305L, 16322596L, 8161298L, 4080649L, 14735360L, 7367680L, 3683840L,
            1841920L, 920960L, 460480L, 230240L, 115120L, 57560L, 28780L, 14390L, 7195L, 16774153L, 0L, 0L, 0L, 0L, 0L,
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};

    public ModeS(IAirplaneController _airplaneController) {
        airplaneController = _airplaneController;
    }

    /**
     * DF is the downlink format, already read by the caller; msg may be changed in place by a
     * single-bit repair, and logPrefix and color are only passed on to the aircraft store and its
     * events.
     */
    public boolean Process(int[] msg, int DF, String logPrefix, String color) {

        boolean result = false;

        StatManager.getInstance().Increment("Total");
        // Received parity read big-endian from the last three elements, e.g. 0x12, 0x34, 0x56
        // gives 0x123456.
        int crc = (msg[msg.length - 3]) * 0x10000 + (msg[msg.length - 2]) * 0x100 + msg[msg.length - 1];

        boolean singleBitFixed = false;
        int c, icao;
        Airplane a=null;

        // In these formats the parity is overlaid with the aircraft address, so it cannot be
        // compared with a CRC directly; the address is recovered and matched against recently
        // heard aircraft instead.
        if (DF == 4 || DF == 5 || DF == 0 || DF == 16 || DF == 20 || DF == 21 || DF == 24) {

            // A clone is needed because CalculateICAO overwrites the last three elements, while
            // msg must keep its bytes for the decoders below.
            int[] newMsg = msg.clone();

            c = CalculateCRC(newMsg);

            icao = CalculateICAO(newMsg);

            Airplane foundAirplane = null;
            // Cutoff timestamp: only aircraft whose last event is less than 60 seconds old count
            // as matches.
            long foundTimestamp = System.currentTimeMillis() - 60000;

            // look aircraft with icao at +/- 1 distance
            for (int i = icao - 1; i <= icao + 1; i++) {
                Airplane fa = airplaneController.getAirplane(i, DF, false, false, null);
                if (fa != null && fa.getLastEventTimestamp() > foundTimestamp) {
                    // A second hit among the three candidate addresses makes the match ambiguous,
                    // so none is used: with recent aircraft at icao and icao+1, the loop breaks
                    // with foundAirplane null.
                    if (foundAirplane != null) {
                        foundAirplane = null;
                        break;
                    }
                    foundAirplane = fa;
                }
            }

            if (foundAirplane != null) {
                // Setting c to the received parity makes the CRC test below pass; without a match
                // c keeps the computed CRC and that test decides alone. The matched aircraft may
                // sit one away from the recovered address.
                c = crc;
                foundAirplane.Touch();
                a = foundAirplane;
                if (a.getIcao() != icao) {

                }
                if (a.tag.equals("FAKE")) {

                }
            }

        } else {
            // DF 11, DF 17 and any other format not listed above are checked as a plain CRC over
            // the data bits.
            c = CalculateCRC(msg);
            if ((c != crc) && ((DF == 11) || (DF == 17))) {
                // Repair is tried only for DF 11 and 17 and flips the bit inside msg itself, so
                // every decoder below sees the repaired bytes; the parity is re-read afterwards
                // because the flipped bit may lie in the parity field.
                if (FixSingleBitError(msg)) {
                    // re-calculate CRC
                    crc = (msg[msg.length - 3]) * 0x10000 + (msg[msg.length - 2]) * 0x100 + msg[msg.length - 1];
                    c = CalculateCRC(msg);
                    singleBitFixed = true;
                }
            }
        }
        if (c == crc) { // if CRC is OK

            if (singleBitFixed) {
                StatManager.getInstance().Increment("Total_Fixed");
            } else {
                StatManager.getInstance().Increment("Total_OK");
            }

            if (DF == 11 || DF == 17) {
                // look existing aircraft and create if not found
                icao = msg[1] * 0x10000 + msg[2] * 0x100 + msg[3];
                a = airplaneController.getAirplane(icao, DF, true, true, color);
            }

            if (DF == 0 || DF == 4 || DF == 16 || DF == 20) {
                // get altitude for message types: 0, 4, 16, 20
                AltitudeEvent event = getAltitudeEvent(msg);
                // For the address/parity formats a stays null when no aircraft matched, and the
                // decoded event is then dropped.
                if(a!=null) {
                    a.addEvent(event, DF, logPrefix,null);
                }
            }

            if (DF == 5 || DF == 21) {

                // Each of the four octal digits is assembled from three bits scattered over msg[2]
                // and msg[3].
                int o1 = ((msg[3] & 0x80) >> 5) | ((msg[2] & 0x02) >> 0) | ((msg[2] & 0x08) >> 3);
                int o2 = ((msg[3] & 0x02) << 1) | ((msg[3] & 0x08) >> 2) | ((msg[3] & 0x20) >> 5);
                int o3 = ((msg[2] & 0x01) << 2) | ((msg[2] & 0x04) >> 1) | ((msg[2] & 0x10) >> 4);
                int o4 = ((msg[3] & 0x01) << 2) | ((msg[3] & 0x04) >> 1) | ((msg[3] & 0x10) >> 4);

                // The digits are packed as a decimal number that reads like the octal code, e.g.
                // o1=7, o2=5, o3=0, o4=0 gives 7500.
                int identity = o1 * 1000 + o2 * 100 + o3 * 10 + o4;

                IdentityEvent event = new IdentityEvent();
                event.squawk = identity;
                if(a!=null) {
                    a.addEvent(event, DF, logPrefix,null);
                }
            }

            if (DF == 17) { // if extended squitter
                int metype = msg[4] >> 3; // ADS-B Message Type
                int mesub = msg[4] & 7; // ADS-B Message Subtype
                if (metype >= 1 && metype <= 4) { // ****** Aircraft Info ******
                    int aircraft_type = metype - 1;
                    // Extract ASCII flight number from message
                    FlightEvent event = getFlightEvent(msg);
                    if (a != null && event != null) {
                        a.addEvent(event, DF, logPrefix,null);
                    }

                } else if (metype >= 9 && metype <= 18) { // ****** Airborne position **
                    int fflag = msg[6] & 0x04; // odd/even frame flag
                    int tflag = msg[6] & 0x08; // UTC sync flag
                    AltitudeEvent altEvent = getPositionAltitudeEvent(msg);
                    PositionEvent posEvent = getPositionEvent(msg);

                    posEvent.isEven = fflag == 0;

                    if(a!=null) {
                        a.addEvent(altEvent, DF, logPrefix,null);
                        // Only position events are handed the controller's geo event handlers.
                        a.addEvent(posEvent, DF, logPrefix, airplaneController.getGeoEventHandlers());
                    }

                } else if (metype == 19 && (mesub >= 1 && mesub <= 4)) { // ****** Airborne velocity **

                    // One heading event is added for every subtype 1–4, even when it stays marked
                    // invalid.
                    HeadingEvent hEvent = new HeadingEvent();

                    if (mesub == 1 || mesub == 2) { // Velocity over ground
                        boolean ew_dir = ((msg[5] & 4) >> 2) > 0; // 0 = east, 1 = west
                        // 10-bit raw components: east-west from the low 2 bits of msg[5] plus
                        // msg[6], north-south from the low 7 bits of msg[7] plus the top 3 of
                        // msg[8].
                        int ew_velocity = ((msg[5] & 3) << 8) | msg[6];
                        boolean ns_dir = ((msg[7] & 0x80) >> 7) > 0; // 0 = north, 1 = south
                        int ns_velocity = ((msg[7] & 0x7f) << 3) | ((msg[8] & 0xe0) >> 5);
                        boolean vert_rate_source = ((msg[8] & 0x10) >> 4) > 0; // 0 = Barometric, 1 = Geometric
                        boolean vert_rate_sign = ((msg[8] & 0x08) >> 3) > 0; // 0 = Up, 1 = Down
                        int vert_rate = ((msg[8] & 7) << 6) | ((msg[9] & 0xfc) >> 2);
                        // Compute velocity and angle from the two speed components

                        SpeedEvent sEvent = new SpeedEvent();
                        // Raw 0 means no vertical rate; otherwise steps are 64 starting from zero,
                        // e.g. raw 11 gives (11−1)×64 = 640, negated when the sign bit is set.
                        sEvent.isVerticalValid = vert_rate > 0;
                        vert_rate = sEvent.isVerticalValid ? (vert_rate - 1) * 64 : 0;
                        if (vert_rate_sign) {
                            sEvent.vertical = -vert_rate;
                        } else {
                            sEvent.vertical = vert_rate;
                        }

                        // Horizontal speed is the magnitude of the two raw component fields, e.g.
                        // 300 and 400 give 500.
                        double velocity = Math.sqrt(ns_velocity * ns_velocity + ew_velocity * ew_velocity);
                        sEvent.horizontal = velocity;
                        if(a!=null) {
                            a.addEvent(sEvent, DF, logPrefix,null);
                        }

                        // The direction bits make the components signed east and north values
                        // before atan2.
                        if (velocity > 0) {
                            if (ew_dir) {
                                ew_velocity *= -1;
                            }
                            if (ns_dir) {
                                ns_velocity *= -1;
                            }
                            // atan2(east, north) measures clockwise from north, e.g. 100 west and
                            // 100 north gives atan2(−100, 100) = −45°, moved below to 315°.
                            double heading = Math.atan2(ew_velocity, ns_velocity);

                            hEvent.isValid = true;
                            hEvent.heading = heading * 180.0 / Math.PI;
                            if (hEvent.heading < 0) {
                                hEvent.heading += 360.0;
                            }
                        } else {
                            // A zero speed has no direction, so heading is 0 and isValid is left
                            // as the new event had it.
                            hEvent.heading = 0;
                        }

                    } else if (mesub == 3 || mesub == 4) { // Airspeed and heading
                        // Heading status bit; the heading is a 7-bit field in steps of 2.8125°
                        // (360/128), e.g. raw 64 gives 180°.
                        hEvent.isValid = (msg[5] & 4) > 0;
                        hEvent.heading = ((((msg[5] & 3) << 5) | (msg[6] >> 3)) * 2.8125);
                    }

                    if(hEvent != null && a!=null) {
                        a.addEvent(hEvent, DF, logPrefix,null);
                    }

                }

            }

            // The Comm-B payload in bytes 4–10 is read only for replies longer than 10 elements
            // and only when an aircraft is known.
            if ((DF == 20 || DF == 21) && a!=null && msg.length > 10) {

                // Registers 1,0, 2,0 and 3,0 are recognised by the first payload byte; any other
                // payload is guessed by trying the 4,0, 5,0 and 6,0 decoders in turn, each
                // rejecting values that break its status and range rules.
                if (msg[4] == 0x10) { // BDS 1,0
                    StatManager.getInstance().Increment(String.format("DF%d BDS 1,0", DF));
                } else if (msg[4] == 0x20) { // Aircraft identification (BDS 2,0)
                    FlightEvent event = getFlightEvent(msg);
                    if (event != null) {
                        a.addEvent(event, DF, logPrefix,null);
                        StatManager.getInstance().Increment(String.format("DF%d BDS 2,0", DF));
                    }

                } else if (msg[4] == 0x30) { // BDS 3,0 - ACAS active resolution advisory
                    StatManager.getInstance().Increment(String.format("DF%d BDS 3,0", DF));
                } else { // try BDS 4,0, then 5,0, then 6,0
                    VerticalIntentionEvent event = IsBDS40(msg);
                    if (event != null) {
                        a.addEvent(event, DF, logPrefix,null);
                        StatManager.getInstance().Increment(String.format("DF%d BDS 4,0", DF));
                    } else {
                        TrackTurnReport report5 = IsBDS50(msg);
                        // 5,0 is kept only when the aircraft already has a positive speed and the
                        // ground speed lies within 5% of it, e.g. speed 400 with 410 gives 0.025
                        // and is kept, while 430 gives 0.075 and falls through to 6,0; the double
                        // cast keeps the ratio from truncating.
                        if (report5 != null && a.getSpeed() > 0  && Math.abs((report5.groundSpeed - a.getSpeed()) / (double) a.getSpeed()) < 0.05 ) {
                            a.addEvent(report5, DF, logPrefix,null);
                            StatManager.getInstance().Increment(String.format("DF%d BDS 5,0", DF));
                        } else {
                            HeadingSpeedReport report6 = IsBDS60(msg);
                            if (report6 != null) {
                                a.addEvent(report6, DF, logPrefix,null);
                                StatManager.getInstance().Increment(String.format("DF%d BDS 6,0", DF));
                            }
                        }
                    }

                }

            }

        } else { // 1, 2 or more bits are in error: can't use!
            StatManager.getInstance().Increment("Total_Error");
        }

        return result;

    }

    /**
     * XORing the computed CRC into the parity bytes leaves the address that was overlaid on them;
     * newMsg is overwritten in place, so callers pass a copy.
     */
    public static int CalculateICAO(int[] newMsg) {
        int crc = CalculateCRC(newMsg);

        newMsg[newMsg.length - 1] ^= (crc & 0xFF);
        newMsg[newMsg.length - 2] ^= ((crc >> 8) & 0xFF);
        newMsg[newMsg.length - 3] ^= ((crc >> 16) & 0xFF);

        int addr = newMsg[newMsg.length - 1] + newMsg[newMsg.length - 2] * 0x100 + newMsg[newMsg.length - 3] * 0x10000;

        return addr;
    }

    /**
     * Reads the payload as register 4,0, returning null at the first set reserved bit or
     * out-of-range field; a report survives only with a pressure setting and at least one selected
     * altitude.
     */
    public static VerticalIntentionEvent IsBDS40(int[] msg) {

        VerticalIntentionEvent event = new VerticalIntentionEvent();

        // check reserved bits and status bits
        if ((msg[8] & 1) != 0 || (msg[9] & 0xFE) != 0 || (msg[10] & 0x18) != 0) return null;

        if ((msg[4] & 0x80) > 0) {
            // 12-bit value in 16-foot steps, e.g. raw 2000 gives 32000; 0 rejects the report.
            int altitude = (((msg[4] & 0x7f) << 5) + ((msg[5] & 0xf8) >> 3)) * 16;
            if (altitude > 65520 || altitude == 0) return null;
            event.mcpAltitude = altitude;
        }

        if ((msg[5] & 4) > 0) {
            // The FMS altitude spans three bytes: the low 2 bits of msg[5], all of msg[6] and the
            // top 2 bits of msg[7].
            int altitude = ((((msg[5] & 0x03) << 10) + (msg[6] << 2) + ((msg[7] & 0xC0) >> 6)) * 16);
            if (altitude > 65520 || altitude == 0) return null;
            event.fmsAltitude = altitude;
        }

        if ((msg[7] & 0x20) > 0) {
            // Pressure is counted in tenths above 800, e.g. raw 2132 gives 213.2 + 800 = 1013.2.
            float pressure = (float) (((msg[7] & 0x1f) << 7) + ((msg[8] & 0xfe) >> 1)) / 10;
            if (pressure > 410 || pressure == 0) return null;
            event.pressure = pressure + 800;
        }

        // skip reserved bits

        if ((msg[9] & 1) > 0) {
            // The three mode flags are read only when the status bit in msg[9] is set.
            event.mcpVnav = (msg[10] & 0x80) > 0;
            event.mcpAltHold = (msg[10] & 0x40) > 0;
            event.mcpApproach = (msg[10] & 0x20) > 0;
        }

        if ((msg[10] & 4) > 0) {
            String source = "";
            int x = msg[10] & 3;
            switch (x) {
                case 0:
                    source = "Unknown";
                    break;
                case 1:
                    source = "Aircraft";
                    break;
                case 2:
                    source = "MCP selected";
                    break;
                case 3:
                    source = "FMS selected";
                    break;
            }
            // Source code 0 rejects the whole report; codes 1–3 are stored as the number.
            if (x == 0) return null;
            event.targetAltitudeSource = x;
        }

        // Make sure all is in given range
        if (event.pressure == 0 || (event.mcpAltitude == 0 && event.fmsAltitude == 0)) {
            return null;
        }

        return event;

    }

    /**
     * Each field is a status bit, an optional sign bit and a magnitude; a set sign subtracts 2^n
     * to give two's complement. Returns null on a zero angle, an out-of-range speed or a failed
     * cross check.
     */
    public static TrackTurnReport IsBDS50(int [] msg) {

        TrackTurnReport event = new TrackTurnReport();

        if ((msg[4] & 0x80) > 0) {

            boolean sign = (msg[4] & 0x40) > 0;
            int angle = ((msg[4] & 0x3f) << 3) + ((msg[5] & 0xE0) >> 5);
            if (sign) angle -= 512;
            if (angle == 0) return null;

            // 45/256 degree per step, e.g. sign set with raw 500 gives 500−512 = −12, so −2.109°.
            event.rollAngle = 45f * angle / 256;
        }

        if ((msg[5] & 0x10) > 0) {

            boolean sign = (msg[5] & 0x08) > 0;
            int angle = ((msg[5] & 0x07) << 7) + ((msg[6] & 0xFE) >> 1);
            // A set sign bit makes the 10-bit value two's complement, range -1024..1023.
            if (sign) angle -= 1024;
            if (angle == 0) return null;

            event.trackAngle = 90f * angle / 512;
        }

        if ((msg[6] & 1) > 0) {
            int speed = ((msg[7] & 0xFF) << 2) + ((msg[8] & 0xC0) >> 6);
            // 10-bit field in steps of 2, e.g. raw 210 gives 420; above 600 rejects the report.
            event.groundSpeed = speed * 2;
            if (event.groundSpeed > 600) return null;
        }

        if ((msg[8] & 0x20) > 0) {
            boolean sign = (msg[8] & 0x10) > 0;
            int angle = ((msg[8] & 0x0F) << 5) + ((msg[9] & 0xF8) >> 3);
            if (sign) angle -= 512;
            if (angle == 0) return null;

            // 8/256 per step, e.g. raw 32 gives 1.0.
            event.trackAngleRate = 8f * angle / 256;
        }

        if ((msg[9] & 4) > 0) {
            int speed = ((msg[9] & 0x03) << 8) + msg[10];
            event.trueSpeed = speed * 2;
            if (event.trueSpeed > 500) return null;
        }

        // Ground speed, true speed and roll must all be nonzero, roll within ±50 and true speed
        // between half and double the ground speed, e.g. 400 with 180 fails because 180 < 200.
        if (event.groundSpeed == 0 || event.trueSpeed == 0 || event.rollAngle == 0 || event.rollAngle < -50 || event.rollAngle > 50
                || event.trueSpeed < event.groundSpeed / 2 || event.trueSpeed > event.groundSpeed * 2) {
            return null;
        }


        return event;
    }

    /**
     * Reads the payload as register 6,0 with the same status, sign and magnitude layout as 5,0,
     * then rejects reports outside fixed plausibility ranges.
     */
    public static HeadingSpeedReport IsBDS60(int [] msg) {

        HeadingSpeedReport event = new HeadingSpeedReport();

        if ((msg[4] & 0x80) > 0 ) {

            boolean sign = (msg[4] & 0x40) > 0;
            int heading = ((msg[4] & 0x3f) << 4) + ((msg[5] & 0xF0) >> 4);
            if (sign) heading -= 1024;
            if (heading == 0) return null;

            // 10-bit signed heading at 90/512 degree per step, e.g. raw 256 gives 45°.
            event.magneticHeading = 90f * heading / 512;

        }

        if ((msg[5] & 0x08) > 0) {
            int speed = ((msg[5] & 0x07) << 7) + ((msg[6] & 0xFE) >> 1);
            event.indicatedAirspeed = speed;
        }

        if ((msg[6] & 1) > 0) {

            int number = ((msg[7] & 0xFF) << 2) + ((msg[8] & 0xC0) >> 6);
            // Steps of 0.004, e.g. raw 200 gives 0.8.
            event.machNumber = 0.004f * number;
        }

        if ((msg[8] & 0x20) > 0) {
            boolean sign = (msg[8] & 0x10) > 0;
            int rate = ((msg[8] & 0x0f) << 5) + ((msg[9] & 0xF8) >> 3);
            if (sign) rate -= 512;
            if (rate == 0) return null;

            // 32 per step, e.g. sign set with raw 480 gives 480−512 = −32, so −1024.
            event.barometricAltitudeRate = 32 * rate;
        }

        if ((msg[9] & 0x04) > 0) {
            boolean sign = (msg[9] & 0x02) > 0;
            int velocity = ((msg[9] & 0x01) << 8) + msg[10];
            if (sign) velocity -= 512;
            if (velocity == 0) return null;

            event.inertialVerticalRate = 32 * velocity;
        }

        // Airspeed must lie in 80–500, Mach in 0.1–1 and both rates within ±6000; fields whose
        // status bit was clear keep the values the new report starts with and must pass too.
        if (event.indicatedAirspeed < 80 || event.indicatedAirspeed > 500 || event.machNumber < 0.1 || event.machNumber > 1
                || event.barometricAltitudeRate < -6000 || event.barometricAltitudeRate > 6000
                || event.inertialVerticalRate < -6000 || event.inertialVerticalRate > 6000) {
            return null;
        }


        return event;
    }

    /**
     * Calculate CRC-24 over the message bits. The trailing parity field does not contribute,
     * so the result is to be compared with the last three bytes of the message.
     */
    public static int CalculateCRC(int[] msg) {
        // The offset aligns a shorter message with the tail of the 112-entry table: a 7-byte
        // message gives offset 56, so its bit 0 uses entry 56 and its last 24 bits fall on the
        // zero entries.
        long crc = 0;
        int offset = 112 - msg.length * 8;

        for (int j = 0; j < msg.length * 8; j++) {
            int b = (j / 8);
            int bit = j % 8;
            int bitmask = 1 << (7 - bit);

            // The CRC is linear, so XORing the precomputed contribution of every set bit gives the
            // CRC of the whole message.
            if ((msg[b] & bitmask) > 0) crc ^= crcTable[j + offset];
        }
        return (int) (crc & 0xFFFFFF);
    }

    /**
     * Fix at most 1 wrong bit in message. If successfully fixed, return true, otherwise return false
     */
    public boolean FixSingleBitError(int[] msg) {
        boolean result = false;

        int [] tmpmsg = new int [msg.length];

        // Bits are tried from the first onward, parity bits included; the first flip whose parity
        // matches wins, and msg changes only then. This costs one full CRC per bit tried.
        for (int i = 0; i < msg.length * 8; i++) {

            int b = (i / 8);
            int bmask = 1 << (7 - i % 8);

            // The copy is restored every pass so it differs from msg in exactly one bit.
            System.arraycopy(msg, 0, tmpmsg, 0, msg.length);

            // flip it
            tmpmsg[b] ^= bmask;

            // Parity is re-read from the copy because the flipped bit may be in the parity field.
            int crc = tmpmsg[tmpmsg.length - 3] * 0x10000 + tmpmsg[tmpmsg.length - 2] * 0x100 + tmpmsg[tmpmsg.length - 1];
            int crc2 = CalculateCRC(tmpmsg);
            if (crc == crc2) {
                // Verified success: change data and return
                msg[b] ^= bmask;
                result = true;
                break;
            }

        }

        return result;
    }

    /**
     * Takes the grouped layout built by decodeID13Field and returns altitude in hundreds of feet,
     * or −9999 for an invalid code; both digit groups are decoded by XOR chains.
     */
    int ModeAToModeC(int ModeA) {

        int FiveHundreds = 0;
        int OneHundreds = 0;

        // Rejects any bit outside the ten decoded ones, including 0x1 and the 0x8, 0x80, 0x800 and
        // 0x8000 positions.
        if ((ModeA & 0xFFFF8889) > 0) {  // Illegal bits set
            return -9999;
        }

        if ((ModeA & 0x000000F0) == 0) return -9999;            // no C bits set
        if ((ModeA & 0x00000010) > 0) OneHundreds ^= 0x07;      // C1
        if ((ModeA & 0x00000020) > 0) OneHundreds ^= 0x03;      // C2
        if ((ModeA & 0x00000040) > 0) OneHundreds ^= 0x01;      // C4
        // Remove 7s from OneHundreds (Make 7->5, and 5->7).
        if ((OneHundreds & 5) == 5) OneHundreds ^= 0x02;
        if (OneHundreds > 5) return -9999;

        if ((ModeA & 0x00000002) > 0) FiveHundreds ^= 0xFF; // D2
        if ((ModeA & 0x00000004) > 0) FiveHundreds ^= 0x7F; // D4
        if ((ModeA & 0x00001000) > 0) FiveHundreds ^= 0x3F; // A1
        if ((ModeA & 0x00002000) > 0) FiveHundreds ^= 0x1F; // A2
        if ((ModeA & 0x00004000) > 0) FiveHundreds ^= 0x0F; // A4
        if ((ModeA & 0x00000100) > 0) FiveHundreds ^= 0x07; // B1
        if ((ModeA & 0x00000200) > 0) FiveHundreds ^= 0x03; // B2
        if ((ModeA & 0x00000400) > 0) FiveHundreds ^= 0x01; // B4
        // An odd FiveHundreds reverses the hundreds count, e.g. 2 becomes 4.
        if ((FiveHundreds & 1) > 0) OneHundreds = 6 - OneHundreds;
        // Only C2 (0x20) set gives OneHundreds 3 and FiveHundreds 0, so 3 − 13 = −10, scaled by
        // callers to −1000; valid results never go below −12.
        return (FiveHundreds * 5 + OneHundreds - 13);
    }

    /**
     * Moves the 13-bit field, C1 A1 C2 A2 C4 A4 (skip) B1 D1 B2 D2 B4 D4 from bit 12 downward,
     * into the grouped layout ModeAToModeC reads; bit 0x40 and bits above 12 are ignored.
     */
    int decodeID13Field(int ID13Field) {
        int hexGillham = 0;

        if ((ID13Field & 0x1000) > 0) {
            hexGillham |= 0x0010;
        } // C1
        if ((ID13Field & 0x0800) > 0) {
            hexGillham |= 0x1000;
        } // A1
        if ((ID13Field & 0x0400) > 0) {
            hexGillham |= 0x0020;
        } // C2
        if ((ID13Field & 0x0200) > 0) {
            hexGillham |= 0x2000;
        } // A2
        if ((ID13Field & 0x0100) > 0) {
            hexGillham |= 0x0040;
        } // C4
        if ((ID13Field & 0x0080) > 0) {
            hexGillham |= 0x4000;
        } // A4
        if ((ID13Field & 0x0020) > 0) {
            hexGillham |= 0x0100;
        } // B1
        if ((ID13Field & 0x0010) > 0) {
            hexGillham |= 0x0001;
        } // D1 or Q
        if ((ID13Field & 0x0008) > 0) {
            hexGillham |= 0x0200;
        } // B2
        if ((ID13Field & 0x0004) > 0) {
            hexGillham |= 0x0002;
        } // D2
        if ((ID13Field & 0x0002) > 0) {
            hexGillham |= 0x0400;
        } // B4
        if ((ID13Field & 0x0001) > 0) {
            hexGillham |= 0x0004;
        } // D4

        return hexGillham;
    }

    AltitudeEvent getAltitudeEvent(int[] msg) {
        // The 13-bit altitude field is the low 5 bits of msg[2] plus msg[3]; the M bit is 0x40 and
        // the Q bit 0x10 of msg[3].
        int m_bit = msg[3] & 0x40;
        int q_bit = msg[3] & 0x10;
        AltitudeEvent event = new AltitudeEvent();

        if (m_bit == 0) { // Altitude is in feet

            event.unit = AltitudeEvent.UNITS.UNIT_FEET;

            if (q_bit > 0) {
                // With Q set the 11 remaining bits, M and Q dropped, count 25-foot steps from
                // −1000, e.g. n = 1000 gives 24000.
                int n = ((msg[2] & 0x1f) << 6) | ((msg[3] & 0x80) >> 2) | ((msg[3] & 0x20) >> 1) | (msg[3] & 0x0f);
                event.altitude = n * 25 - 1000;
            } else {
                // decodeID13Field reads only bits 0–12, so the upper bits of msg[2] have no
                // effect.
                int n = ModeAToModeC(decodeID13Field((msg[2] * 256) + msg[3]));
                // Maps the invalid-code result −9999 to 0.
                if (n < -12) n = 0;
                event.altitude = n * 100;
            }

        } else { // Altitude is in meters
            // Metric altitude is only flagged; no value is decoded.
            event.unit = AltitudeEvent.UNITS.UNIT_METERS;
        }
        return event;
    }

    AltitudeEvent getPositionAltitudeEvent(int[] msg) {

        // The 12-bit altitude field is msg[5] plus the top nibble of msg[6]; Q is bit 0 of msg[5].
        int q_bit = msg[5] & 1;
        AltitudeEvent event = new AltitudeEvent();

        if (q_bit > 0) {
            event.unit = AltitudeEvent.UNITS.UNIT_FEET;
            // Shifting msg[5] right drops Q and leaves 11 bits on the same 25-foot scale.
            int n = ((msg[5] >> 1) << 4) | ((msg[6] & 0xF0) >> 4);
            event.altitude = n * 25 - 1000;
        } else { // Altitude is in feet
            // All 12 bits, Q (here D1) included
            int n = (msg[5] << 4) | ((msg[6] & 0xF0) >> 4);
            // Shifting the upper six bits left by one inserts a zero at bit 6, the M position of
            // the 13-bit layout that decodeID13Field expects.
            n = ModeAToModeC(decodeID13Field(((n & 0xFC0) << 1) | (n & 0x03F)));
            if (n < -12) n = 0;
            event.altitude = n * 100;
        }

        return event;
    }

    /**
     * Extract ASCII flight number from message by decoding eight 6-bit packed characters.
     */
    private FlightEvent getFlightEvent(int[] msg) {

        // A value above 0xff would give a character index past 63, so it rejects the whole
        // identification.
        for (int i = 5; i < 11; i++) {
            if (msg[i] > 0xff) {
                return null;
            }
        }

        FlightEvent event = new FlightEvent();
        StringBuffer sb = new StringBuffer();

        // Bytes msg[5]–msg[10] hold eight 6-bit codes, four in each group of three bytes.
        sb.append(aisCharset.charAt(msg[5] >> 2));
        sb.append(aisCharset.charAt(((msg[5] & 3) << 4) | (msg[6] >> 4)));
        sb.append(aisCharset.charAt(((msg[6] & 15) << 2) | (msg[7] >> 6)));
        sb.append(aisCharset.charAt(msg[7] & 63));

        sb.append(aisCharset.charAt(msg[8] >> 2));
        sb.append(aisCharset.charAt(((msg[8] & 3) << 4) | (msg[9] >> 4)));
        sb.append(aisCharset.charAt(((msg[9] & 15) << 2) | (msg[10] >> 6)));
        sb.append(aisCharset.charAt(msg[10] & 63));

        String flightNumber = sb.toString();
        // Unknown codes become spaces and are trimmed, e.g. "AB12????" gives "AB12".
        flightNumber = flightNumber.replace('?', ' ');
        event.number = flightNumber.trim();

        return event;
    }

    private PositionEvent getPositionEvent(int[] msg) {
        PositionEvent event = new PositionEvent();
        // Stores the raw 17-bit latitude and longitude fields without converting them to degrees.
        event.latitude = ((msg[6] & 3) << 15) | (msg[7] << 7) | (msg[8] >> 1);
        event.longitude = ((msg[8] & 1) << 16) | (msg[9] << 8) | msg[10];
        return event;
    }

}
