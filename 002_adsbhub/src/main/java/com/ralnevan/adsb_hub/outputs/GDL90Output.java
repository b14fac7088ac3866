package com.ralnevan.adsb_hub.outputs;

import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.GDL90.Crc;
import com.ralnevan.adsb_hub.domain.GDL90.HeartbeatMessage;
import com.ralnevan.adsb_hub.domain.GDL90.TrafficReportMessage;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IOutput;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.json.simple.JSONArray;

public class GDL90Output extends IOutput {

    public static final String TYPE = "gdl90";
    private Thread workerForeFlight;
    private boolean stop;
    private boolean stopFF;
    private DatagramSocket socket;
    private InetAddress ia;
    private HashMap<String, Thread> clients;
    private IAirplaneController controller;

    public GDL90Output() {
        type = TYPE;
        params = new HashMap<>();
        clients = new HashMap<>();
    }

    @Override
    public boolean setAirportController(IAirplaneController controller) {
        this.controller = controller;
        return true;
    }

    @Override
    public IAirplaneController getAirportController() {
        return controller;
    }

    @Override
    public boolean hasClient() {
        return true;
    }

    private InetAddress GetInetAddress() {
        InetAddress result = null;
        try {
            result = InetAddress.getLocalHost();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    @Override
    public boolean Start() {
        boolean result = false;
        try {
            if (host == null || host.length() == 0)
                ia = GetInetAddress();
            else
                ia = InetAddress.getByName(host);

            stopFF = false;
            if (params.containsKey("ffport")) {
                workerForeFlight = createForeFlightThread(params.get("ffport"));
                workerForeFlight.start();
            } else if (port > 0) {
                stop = false;
                Thread t = createClientThread(host, port.intValue());
                String key = String.format("%s_%d", host, port.intValue());
                clients.put(key, t);
                t.start();
            }

            result = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return result;
    }

    private Thread createForeFlightThread(String ffport) {
        Thread t = new Thread() {
            public void run() {
                byte[] buf = new byte[65536];
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                try {
                    socket = new DatagramSocket(Integer.parseInt(ffport));
                    socket.setSoTimeout(5000);
                    long lastBatch = 0;

                    while (!stopFF) {
                        try {
                            socket.receive(dp);
                            if (stopFF)
                                break;

                            String rcvd = "rcvd from " + dp.getAddress() + ", " + dp.getPort() + ": "
                                    + new String(dp.getData(), 0, dp.getLength());
                            System.out.println(rcvd);
                            // take the announced port number from the received packet
                            int index = rcvd.indexOf("\"port\":");
                            if (index > 0) {
                                int index2 = rcvd.indexOf("}", index);
                                if (index2 > index) {
                                    String host = dp.getAddress().toString();
                                    if (host.startsWith("/"))
                                        host = host.substring(1);
                                    int newPort = Integer.parseInt(rcvd.substring(index + 7, index2));
                                    String key = String.format("%s_%d", host, newPort);
                                    if (!clients.containsKey(key)) {
                                        // stop all other clients
                                        stop = true;
                                        for (Thread client : clients.values())
                                            closeThread(client);
                                        clients.clear();
                                        stop = false;

                                        Thread clientThread = createClientThread(host, newPort);
                                        clients.put(key, clientThread);
                                        clientThread.start();
                                    }
                                }
                            }
                        } catch (SocketTimeoutException e) {
                        }
                    }

                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                System.out.println(String.format("[STOP] ForeFlightThread for %s has been finished", type));
            }
        };

        return t;
    }

    private Thread createClientThread(String h, int newPort) {
        Thread t = new Thread() {
            public void run() {
                byte[] buffer = new byte[65536];

                System.out.println(String.format("GDL90 service registered for %s port %d", h, newPort));
                try {
                    socket = new DatagramSocket(newPort);
                    socket.setSoTimeout(1000);
                    long lastBatch = 0;

                    while (!stop) {
                        try {
                            long requestTimestamp = System.currentTimeMillis();
                            if (requestTimestamp - lastBatch > 3000) {
                                lastBatch = requestTimestamp;
                                Airplane[] airplanes = controller.getAirplanesByType((byte) 0,
                                        (byte) 0, "", 0);
                                int positionReports = 0;
                                if (airplanes != null && airplanes.length > 0) {
                                    JSONArray response = new JSONArray();

                                    for (Airplane a : airplanes) {
                                        if (requestTimestamp - a.getLastEventTimestamp() < 5000) {

                                            byte[] data = TrafficReportMessage.generate(a);
                                            byte[] crcData = Crc.prepareMessage(data);

                                            DatagramPacket traffic = new DatagramPacket(crcData, crcData.length,
                                                    InetAddress.getByName(h), newPort);
                                            socket.send(traffic);
                                            positionReports++;
                                            if (stop)
                                                break;
                                        }
                                    }
                                }
                                System.out.print(" GDL90:" + positionReports);
                                System.out.println("");
                            }

                            long diff = System.currentTimeMillis() - requestTimestamp;
                            if (diff < 1000)
                                sleep(1000 - diff);

                            byte[] data = HeartbeatMessage.generate();
                            byte[] crcData = Crc.prepareMessage(data);

                            DatagramPacket traffic = new DatagramPacket(crcData, crcData.length,
                                    InetAddress.getByName(h), newPort);
                            socket.send(traffic);
                            System.out.print(". ");
                        } catch (SocketTimeoutException e) {
                        }
                    }

                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                System.out.println(String.format("[STOP] Thread for %s has been finished", type));
            }
        };
        return t;
    }

    private void closeThread(Thread t) {
        if (t != null && t.isAlive()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean Stop() {
        boolean result = false;
        stopFF = true;
        closeThread(workerForeFlight);
        workerForeFlight = null;

        stop = true;
        for (Thread t : clients.values())
            closeThread(t);
        clients.clear();

        return result;
    }

}
