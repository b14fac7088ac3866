package com.ralnevan.adsb_hub.outputs;

import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IOutput;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Advertises an mDNS service of type _adsb._tcp.local. and serves each accepted TCP client on its
 * own BonjourClientThread.
 */
public class BonjourOutput extends IOutput {
    public static final String TYPE = "bonjour";
    public static final String REMOTE_TYPE = "_adsb._tcp.local.";
    private JmDNS jmdns;
    private ServiceInfo serviceInfo;
    private Thread worker;
    private boolean stop;
    private ServerSocket socket;
    private InetAddress ia;
    private IAirplaneController controller;
    private ArrayList<BonjourClientThread> clientSockets = new ArrayList<>();

    public BonjourOutput() {
        this.type = TYPE;
        this.params = new HashMap<>();
    }

    @Override
    public boolean setAirportController(IAirplaneController controller) {
        this.controller = controller;
        return true;
    }

    @Override
    public IAirplaneController getAirportController() {
        return this.controller;
    }

    @Override
    public boolean hasClient() {
        for (BonjourClientThread bct : this.clientSockets) {
            if (bct.isAlive()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps a lookup failure in RuntimeException, which Start's inner catch reports as partial
     * registration.
     */
    private InetAddress GetInetAddress() {
        InetAddress result = null;

        try {
            if(result == null) {
                result = InetAddress.getLocalHost();
            }

            return result;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean Start() {
        boolean result = false;

        try {
            // Logged as seconds. A non-numeric value reaches the outer catch, so Start returns
            // false and no worker starts.
            int cacheInterval = params.containsKey("cacheInterval") ? Integer.parseInt(params.get("cacheInterval")) : 0;

            // An mDNS failure does not stop the output: the server socket still opens, and clients
            // must connect by address.
            try {
                if(host == null || host.length() == 0) {
                    ia = GetInetAddress();
                }
                else {
                    ia = InetAddress.getByName(host);
                }
                jmdns = JmDNS.create(ia);
                serviceInfo = ServiceInfo.create(REMOTE_TYPE, this.name, port.intValue(), "adsb_hub");
                jmdns.registerService(serviceInfo);

                System.out.println(String.format("Bonjour service registered for %s port %d with cacheInterval %d second(s)",
                        ia.toString(), port, cacheInterval));

            } catch (Exception ex) {
                ex.printStackTrace();

                System.out.println(String.format("Bonjour service partially registered for port %d with cacheInterval %d second(s)",
                        port, cacheInterval));

            }

            this.stop = false;
            this.worker = new Thread() {
                public void run() {
                    final byte[] buffer = new byte[65536];

                    try {
                        // With no host, the socket binds on all interfaces; otherwise only on the
                        // resolved address. A backlog of 0 means the default backlog.
                        if (host == null || host.length() == 0) {
                            socket = new ServerSocket(port.intValue());
                        }
                        else {
                            socket = new ServerSocket(port.intValue(), 0, ia);
                        }

                        // The 1 s accept timeout lets the loop re-check stop.
                        socket.setSoTimeout(1000);
                        while(!stop) {
                            try {
                                Socket clientSocket = socket.accept();
                                System.out.println("Client app connected");
                                BonjourClientThread bct = new BonjourClientThread(clientSocket, cacheInterval, controller);
                                // Finished threads stay in the list, so hasClient and Stop check
                                // isAlive.
                                clientSockets.add(bct);
                                bct.start();
                            } catch (SocketTimeoutException ste) {
                                // accept timed out, check stop flag again
                            }
                        }
                        socket.close();
                    }
                    catch (Exception e) {
                        // A bind failure ends only this thread; Start has already returned true.
                        e.printStackTrace();
                    }
                    System.out.println(String.format("[STOP] Thread for %s has been finished", type));
                }
            };
            worker.start();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean Stop() {
        boolean result = false;

        // The service is unregistered before JmDNS is closed, while the instance is still open.
        if (this.serviceInfo != null) {
            this.jmdns.unregisterService(this.serviceInfo);
            this.serviceInfo = null;
        }

        if (this.jmdns != null) {
            try {
                this.jmdns.close();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.jmdns = null;
        }

        if(this.worker != null) {
            if (this.worker.isAlive()) {
                this.stop = true;
                try {
                    // Unbounded join, but the worker exits within about 1 s because of the accept
                    // timeout.
                    this.worker.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            this.worker = null;
        }

        // Each live client sees shutdown within about 100 ms; they are joined one after another.
        for (BonjourClientThread bct : this.clientSockets) {
            if (bct.isAlive()) {
                bct.shutdown();

                try {
                    bct.join();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // true only when JmDNS closed, so it is false when mDNS was never created.
        return result;
    }
}
