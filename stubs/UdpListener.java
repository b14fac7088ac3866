/*
 * Stand-in for an EFB app that reads the gdl90 output: it listens for UDP datagrams on PORT and
 * prints each GDL90 frame's message ID and bytes. With FFHOST and FFPORT it first announces
 * itself as ForeFlight does, every 5 seconds. The hub sends from the same port number it sends
 * to, so run this on another host or network namespace than the hub.
 *   java stubs/UdpListener.java PORT [FFHOST FFPORT]
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpListener {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        DatagramSocket socket = new DatagramSocket(port);
        if (args.length > 2) {
            byte[] hello = ("{\"App\":\"ForeFlight\",\"GDL90\":{\"port\":" + port + "}}").getBytes();
            DatagramPacket announce = new DatagramPacket(hello, hello.length, InetAddress.getByName(args[1]), Integer.parseInt(args[2]));
            new Thread(() -> {
                try {
                    while (true) { socket.send(announce); Thread.sleep(5000); }
                } catch (Exception e) { e.printStackTrace(); }
            }).start();
        }
        byte[] buffer = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            socket.receive(p);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < p.getLength(); i++) sb.append(String.format("%02X", buffer[i]));
            // a frame is 0x7E, the message ID, the payload, the CRC, 0x7E
            System.out.println(String.format("from %s: ID %d, %d bytes: %s", p.getSocketAddress(), buffer[1] & 0xff, p.getLength(), sb));
        }
    }
}
