/*
 * Accepts AVR-format TCP client connections on a configured port. Each connection is handed,
 * together with the shared binary processor, to its own AVRClientThread. Start resolves the bind
 * address and launches one accept thread, which polls accept() with a one-second timeout so it can
 * notice the stop flag. Stop must follow Start: it raises the flag, waits for the accept thread to
 * close the server socket, then shuts down and joins every client thread still running.
 */
package com.ralnevan.adsb_hub.inputs;

import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;
import com.ralnevan.adsb_hub.interfaces.IInput;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class AVRTcpInput extends IInput {
    public static final String TYPE = "avr";
    private InetAddress ia;
    private ServerSocket socket;
    /**
     * Volatile so the accept thread sees the value Stop writes from another thread without extra
     * locking.
     */
    private volatile boolean stop;
    private InputStream dataStream;
    private BufferedReader reader;
    private OutputStream commandStream;
    private IBinaryProcessor processor;
    private ArrayList<AVRClientThread> clientSockets = new ArrayList<AVRClientThread>();
    private Thread worker;

    public AVRTcpInput() {
        type = TYPE;
    }

    public boolean setBinaryProcessor(IBinaryProcessor processor) {
        this.processor = processor;
        return true;
    }

    public boolean Start(){
        boolean result = true;

        // Resolve the bind address before the server thread starts
        try {
            // When host is empty, the local host name is resolved only for the log line below; the
            // server socket then listens on all local addresses.
            if (host != null && host.length() != 0)
                ia = InetAddress.getByName(host);
            else
                ia = InetAddress.getLocalHost();

            System.out.println(String.format("AVRTcpInput registered for %s port %d", ia.toString(), port));
        }
        catch (Exception ex){
            // If resolution fails, ia keeps its previous value (null on first start), and the
            // thread still binds; a null bind address makes ServerSocket accept on all local
            // addresses.
            ex.printStackTrace();
            System.out.println(String.format("AVRTcpInput partially registered for port %d", port));
        }

        try {
            stop = false;
            worker = new Thread() {
                public void run() {
                    Socket clientSocket = null;

                    try {
                        if (host != null && host.length() != 0)
                            socket = new ServerSocket(port.intValue(), 0, ia);
                        else
                            socket = new ServerSocket(port.intValue());

                        // Without this timeout accept() would block until a client arrived, and
                        // Stop's join would hang until then.
                        socket.setSoTimeout(1000); // 1 second timeout

                        while (!stop) {
                            try {
                                // Accept an incoming client connection request
                                clientSocket = socket.accept(); // Blocks until a connection request is received or the timeout expires

                                System.out.println("AVR app connected");

                                // processor is read at each accept, so setBinaryProcessor must be
                                // called before a client connects for that client to use it.
                                AVRClientThread act = new AVRClientThread(clientSocket, processor);
                                clientSockets.add(act);
                                act.start();
                            } catch (SocketTimeoutException e) {
                                // exception was thrown because accept() timed out
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Closing on the accept thread itself frees the port whether the loop
                            // ended through the stop flag or through an exception.
                            if (socket != null) socket.close();
                        } catch (Exception e) {
                        }
                    }
                    System.out.println(String.format("[STOP] Thread for %s has been finished", type));
                }

            };

            worker.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Always true; failures in either try block are only printed.
        return result;
    }

    public boolean Stop(){
        boolean result = true;

        if (worker != null) {
            if (worker.isAlive()) {
                stop = true;
                try {
                    worker.join();
                }
                catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
            worker = null;
        }

        // Client threads are stopped only after the accept thread has been joined, so no new
        // client can be added to the list while it is iterated.
        for (AVRClientThread act : clientSockets) {
            if (act.isAlive()) {
                act.shutdown();
                try {
                    act.join();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
