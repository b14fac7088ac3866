/*
 * Stand-in for the iOS app and the smart watch: it connects to a bonjour or smartwatch port,
 * sends one request and prints the JSON reply, gunzipped when it is zipped.
 *   java stubs/AppClient.java HOST PORT TYPE [FILTER] [AIRPORT]   0/4 airplanes, 13/14 with geo
 *                                                                  zones, 90 feed info
 *   java stubs/AppClient.java HOST PORT 6|7 ICAO                   one airplane with its track
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.zip.GZIPInputStream;

public class AppClient {

    public static void main(String[] args) throws Exception {
        int type = Integer.parseInt(args[2]);
        byte[] request;
        if (type == 6 || type == 7) {
            int icao = Integer.parseInt(args[3], 16);
            request = new byte[] { (byte) type, (byte) (icao >> 16), (byte) (icao >> 8), (byte) icao };
        } else {
            byte filter = (byte) (args.length > 3 ? Integer.parseInt(args[3]) : 0);
            request = args.length > 4 ? new byte[7] : new byte[3];
            request[0] = (byte) type;
            request[1] = filter;
            // the 7-byte request carries a four-letter airport code in bytes 3..6
            if (args.length > 4) System.arraycopy(args[4].getBytes(), 0, request, 3, 4);
        }
        try (Socket s = new Socket(args[0], Integer.parseInt(args[1]))) {
            s.getOutputStream().write(request);
            s.getOutputStream().flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // the reply has no length: read until it has been quiet for a second (5 s at most)
            long start = System.currentTimeMillis(), last = start;
            while (System.currentTimeMillis() - start < 5000 && (reply.size() == 0 || System.currentTimeMillis() - last < 1000)) {
                if (in.available() > 0) {
                    reply.write(in.readNBytes(in.available()));
                    last = System.currentTimeMillis();
                } else {
                    Thread.sleep(50);
                }
            }
            byte[] data = reply.toByteArray();
            if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
                data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
            }
            System.out.println(data.length == 0 ? "(no reply)" : new String(data));
            // 99 says goodbye
            s.getOutputStream().write(new byte[] { 99, 0, 0 });
        }
    }
}
