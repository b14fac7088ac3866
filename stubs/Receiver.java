/*
 * Stand-in for the ADS-B receivers the hub reads (dump1090, BaseStation, rtl_tcp with a dongle).
 * It serves the Mode-S frames of a file (hex lines; '#' starts a comment) in the format of one
 * input type, all of them again every second, until it is stopped:
 *   java stubs/Receiver.java beast PORT FILE       Beast binary, as dump1090's port 30005
 *   java stubs/Receiver.java sbs PORT FILE         BaseStation raw packets, as its port 10001
 *   java stubs/Receiver.java sbs3 PORT FILE        BaseStation text: the file's lines as written
 *   java stubs/Receiver.java rtl PORT FILE         rtl_tcp: a 12-byte header, then 8-bit I/Q at 2 MS/s
 *   java stubs/Receiver.java avr HOST PORT FILE    connects to the hub's avr port, pushes *hex; lines
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Receiver {

    public static void main(String[] args) throws Exception {
        String format = args[0];
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[args.length - 1]))) {
            if (format.equals("sbs3") ? line.length() > 0 : line.trim().length() > 0 && !line.startsWith("#")) lines.add(line.trim());
        }
        byte[] round = encode(format, lines);
        if (format.equals("avr")) {
            try (Socket s = new Socket(args[1], Integer.parseInt(args[2]))) {
                System.out.println("Pushing " + lines.size() + " frames to " + args[1] + ":" + args[2]);
                serve(s, round);
            }
            return;
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]))) {
            System.out.println("Serving " + lines.size() + " frames as " + format + " on port " + args[1]);
            while (true) {
                Socket s = server.accept();
                System.out.println("Client connected");
                new Thread(() -> {
                    try {
                        if (format.equals("rtl")) {
                            // "RTL0", tuner type 5 (R820T), 29 gain values; commands are read and ignored
                            s.getOutputStream().write(new byte[] { 'R', 'T', 'L', '0', 0, 0, 0, 5, 0, 0, 0, 29 });
                            InputStream in = s.getInputStream();
                            new Thread(() -> { try { while (in.read() >= 0) { } } catch (Exception e) { } }).start();
                        }
                        serve(s, round);
                    } catch (Exception e) {
                        System.out.println("Client gone: " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    private static void serve(Socket s, byte[] round) throws Exception {
        OutputStream out = s.getOutputStream();
        while (true) {
            out.write(round);
            out.flush();
            Thread.sleep(1000);
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static byte[] encode(String format, List<String> lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : lines) {
            if (format.equals("sbs3")) { out.writeBytes((line + "\r\n").getBytes(StandardCharsets.US_ASCII)); continue; }
            if (format.equals("avr")) { out.writeBytes(("*" + line + ";\n").getBytes(StandardCharsets.US_ASCII)); continue; }
            byte[] m = hex(line);
            if (format.equals("beast")) {
                // 0x1a, '2' or '3', a 6-byte timestamp, a signal byte, the message; 0x1a is doubled
                out.write(0x1a);
                out.write(m.length == 7 ? '2' : '3');
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.writeBytes(new byte[] { 0, 0, 0, 0, 0, 0, (byte) 0x80 });
                body.writeBytes(m);
                for (byte b : body.toByteArray()) {
                    if (b == 0x1a) out.write(0x1a);
                    out.write(b);
                }
            } else if (format.equals("sbs")) {
                // DLE STX, type, data with 0x10 doubled, DLE ETX, CRC-16 (0x1021, initial 0) high and low
                int type = m.length == 7 ? 0x07 : ((m[0] & 0xff) >> 3) == 17 ? 0x01 : 0x05;
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(type);
                packet.writeBytes(new byte[] { 0, 0, 0, 0 });
                packet.writeBytes(m);
                int crc = 0;
                for (byte b : packet.toByteArray()) {
                    crc ^= (b & 0xff) << 8;
                    for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
                }
                out.write(0x10);
                out.write(0x02);
                for (byte b : packet.toByteArray()) {
                    if (b == 0x10) out.write(0x10);
                    out.write(b);
                }
                out.write(0x10);
                out.write(0x03);
                out.write(crc >> 8);
                out.write(crc & 0xff);
            } else if (format.equals("rtl")) {
                // quiet, the 8 us preamble (pulses at 0, 1, 3.5 and 4.5 us), then each bit as a
                // half-microsecond high/low pair: high then low is a 1
                quiet(out, 200);
                int[] preamble = { 1, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0 };
                for (int p : preamble) sample(out, p == 1);
                for (int i = 0; i < m.length * 8; i++) {
                    boolean bit = ((m[i / 8] >> (7 - i % 8)) & 1) == 1;
                    sample(out, bit);
                    sample(out, !bit);
                }
            }
        }
        if (format.equals("rtl")) quiet(out, 300);
        return out.toByteArray();
    }

    private static void sample(ByteArrayOutputStream out, boolean high) {
        // unsigned I/Q centred on 127: a pulse has magnitude 128, a quiet sample 0
        out.write(high ? 255 : 127);
        out.write(127);
    }

    private static void quiet(ByteArrayOutputStream out, int n) {
        for (int i = 0; i < n; i++) sample(out, false);
    }
}
