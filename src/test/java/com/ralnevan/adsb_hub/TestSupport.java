/*
 * Test helpers that turn hex-string Mode S frames into the byte and int forms the decoders take
 * and wrap them in Beast, BaseStation raw or I/Q sample encodings. They also supply local peers: a
 * TCP server that repeats a feed to each client, an HTTP recorder that keeps every request, and a
 * client for the app's binary request protocol. await is the polling wait the process tests use.
 * None of the helpers share state; each call makes its own server or buffer.
 */
package com.ralnevan.adsb_hub;

import com.ralnevan.adsb_hub.decoders.CRC16;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

/**
 * Frames, encoders and local peers shared by the tests.
 */
public class TestSupport {

    // KLM1023 (4840D6) at 40.70,-73.90, 3000 ft: identification, even and odd position, velocity
    public static final String KLM_IDENT = "8D4840D6202CC371C32CE0576098";
    /**
     * Each frame below is 28 hex digits, or 14 bytes, except EZY_SQUAWK with 14 digits, or 7
     * bytes; sbs picks its packet type from that length.
     */
    public static final String KLM_EVEN = "8D4840D658150322238666BBCC05";
    public static final String KLM_ODD = "8D4840D6581506AE5FEF81378981";
    public static final String KLM_VELOCITY = "8D4840D699009792E82C00025969";
    // EZY12AB (40621D): identification, and a DF 5 reply with squawk 7700
    public static final String EZY_IDENT = "8D40621D2015A671C810A0C5275F";
    public static final String EZY_SQUAWK = "28000AAA0AC6D4";
    // TEST10 (3C1010), an address holding 0x10, at 40.65,-73.80, 1500 ft
    public static final String TEST10_IDENT = "8D3C1010205054D4C70820DB7066";
    public static final String TEST10_EVEN = "8D3C1010580D43199B8CCDD436C8";
    public static final String TEST10_ODD = "8D3C1010580D46A5FBF5C3F97351";

    /**
     * Two hex digits per byte, either case, e.g. "8D48" gives {(byte) 0x8D, 0x48}, the first being
     * -115 as a signed byte. An odd trailing digit is dropped, and a non-hex digit throws
     * NumberFormatException.
     */
    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * Same bytes as unsigned ints 0 to 255, the form ModeS.Process and CalculateCRC take, so 0x8D
     * becomes 141 rather than -115.
     */
    public static int[] msg(String s) {
        byte[] b = hex(s);
        int[] m = new int[b.length];
        for (int i = 0; i < b.length; i++) m[i] = b[i] & 0xff;
        return m;
    }

    /**
     * The OS picks the port for port 0. The socket is closed on return, so the port is free but
     * not reserved for the caller.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The condition is tested before the deadline, so one already true returns at once. Otherwise
     * it is polled every 100 ms and an AssertionError naming what was awaited is thrown once
     * millis have passed.
     */
    public static void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** Beast binary: 0x1a, '3', six timestamp bytes, a signal byte, the 14-byte message. */
    public static byte[] beast(String... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String f : frames) {
            // Nine header bytes per frame: the two marker bytes, six zero timestamp bytes and a
            // fixed signal byte of 0x80.
            out.writeBytes(new byte[] { 0x1a, '3', 0, 0, 0, 0, 0, 0, (byte) 0x80 });
            out.writeBytes(hex(f));
        }
        return out.toByteArray();
    }

    /** BaseStation raw packets: DLE STX, type, data with 0x10 doubled, DLE ETX, CRC high, low. */
    public static byte[] sbs(String... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String f : frames) {
            byte[] m = hex(f);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            // The type byte is 0x07 for a 7-byte frame and 0x01 for any other length, followed by
            // four zero bytes.
            packet.write(m.length == 7 ? 0x07 : 0x01);
            packet.writeBytes(new byte[] { 0, 0, 0, 0 });
            packet.writeBytes(m);
            CRC16 crc = new CRC16();
            // A fresh CRC per packet, so each packet's check covers only its own type, zero bytes
            // and message.
            crc.reset(0, 0x1021);
            out.writeBytes(new byte[] { 0x10, 0x02 });
            for (byte b : packet.toByteArray()) {
                // The CRC sees each byte once, before stuffing: a data byte 0x10 goes out as 0x10
                // 0x10 but counts once.
                crc.compute(b);
                if (b == 0x10) out.write(0x10);
                out.write(b);
            }
            // The trailing CRC bytes are written as they are, without doubling.
            out.writeBytes(new byte[] { 0x10, 0x03, (byte) crc.getMSB(), (byte) crc.getLSB() });
        }
        return out.toByteArray();
    }

    /** Unsigned 8-bit I/Q at 2 MS/s: quiet, the preamble, then each bit as a high/low pair. */
    public static byte[] iq(String... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String f : frames) {
            byte[] m = hex(f);
            StringBuilder pulses = new StringBuilder("1010000101000000");
            // Bits go most significant first: bit i is bit 7 - i % 8 of byte i / 8, and each
            // becomes "10" for a one or "01" for a zero.
            for (int i = 0; i < m.length * 8; i++) pulses.append(((m[i / 8] >> (7 - i % 8)) & 1) == 1 ? "10" : "01");
            // Quiet padding on both sides, so a 14-byte frame is 200 + 16 + 224 + 300 = 740 pulse
            // characters.
            pulses.insert(0, "0".repeat(200)).append("0".repeat(300));
            for (char c : pulses.toString().toCharArray()) out.writeBytes(new byte[] { (byte) (c == '1' ? 255 : 127), 127 });
        }
        return out.toByteArray();
    }

    /** A TCP server that sends the header once, then the data every half second, to each client. */
    public static ServerSocket serve(byte[] header, byte[] data) throws IOException {
        // Port 0 lets the OS pick the port; callers read it with getLocalPort.
        ServerSocket server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            // Closing the returned ServerSocket, as the tests' try-with-resources does, makes
            // accept throw and ends this loop.
            while (!server.isClosed()) {
                try {
                    // One thread per client, so a second connection gets its own copy of the
                    // header and feed.
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (OutputStream out = s.getOutputStream()) {
                            out.write(header);
                            // Runs until the server is closed or a write fails, e.g. when the
                            // client disconnects; either way the client thread ends quietly.
                            while (!server.isClosed()) {
                                out.write(data);
                                out.flush();
                                Thread.sleep(500);
                            }
                        } catch (Exception e) {
                        }
                    }).start();
                } catch (IOException e) {
                }
            }
        });
        // Daemon, so a server a test forgets to close does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return server;
    }

    public static class Request {
        public String method, uri, body;
        public com.sun.net.httpserver.Headers headers;
    }

    /** An HTTP server that records every request and answers with the function's body. */
    public static class Recorder implements AutoCloseable {
        /**
         * Filled on the server's handler thread while tests read it, hence a copy-on-write list.
         */
        public final List<Request> requests = new CopyOnWriteArrayList<>();
        public final HttpServer server;

        public Recorder(Function<Request, String> answer) throws IOException {
            // Bound to loopback on a port the OS picks; port() reports it.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", t -> {
                Request r = new Request();
                r.method = t.getRequestMethod();
                r.uri = t.getRequestURI().toString();
                r.headers = t.getRequestHeaders();
                r.body = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Recorded before the answer function runs, so the request is in the list even if
                // the answer fails.
                requests.add(r);
                byte[] data = answer.apply(r).getBytes(StandardCharsets.UTF_8);
                // The length given is the encoded byte count, not the string length, so non-ASCII
                // answers are framed correctly.
                t.sendResponseHeaders(200, data.length);
                t.getResponseBody().write(data);
                t.close();
            });
            server.start();
        }

        public int port() {
            return server.getAddress().getPort();
        }

        public String posted() {
            StringBuilder sb = new StringBuilder();
            // One line per POST: its URI, a space and its body. Requests by other methods are left
            // out.
            for (Request r : requests) if (r.method.equals("POST")) sb.append(r.uri).append(' ').append(r.body).append('\n');
            return sb.toString();
        }

        @Override
        public void close() {
            // Zero delay: the server stops at once instead of waiting for exchanges still in
            // progress.
            server.stop(0);
        }
    }

    /** Sends one app request to a bonjour or smartwatch port and answers the reply, gunzipped. */
    public static String ask(int port, byte... request) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(request);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            long start = System.currentTimeMillis(), last = start;
            // Reads until 5 s have passed in all, or until something has arrived and 500 ms pass
            // with nothing new. A silent port therefore yields "" after five seconds.
            while (System.currentTimeMillis() - start < 5000 && (reply.size() == 0 || System.currentTimeMillis() - last < 500)) {
                if (in.available() > 0) {
                    reply.write(in.readNBytes(in.available()));
                    last = System.currentTimeMillis();
                } else {
                    Thread.sleep(20);
                }
            }
            byte[] data = reply.toByteArray();
            // The two gzip header bytes mark a compressed reply, which is inflated before
            // decoding. Any other reply is decoded as it arrived.
            if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
                data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Failures come back as text, so ask can sit inside await conditions without throwing.
            return e.toString();
        }
    }
}
