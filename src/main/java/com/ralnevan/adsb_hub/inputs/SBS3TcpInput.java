/*
 * Reads a TCP byte stream on one worker thread and hands each read straight to the
 * IBinaryProcessor, with no queue or extra threads. Start launches the worker. It connects, then
 * loops reading whatever is available, and reconnects after an IOException or after 60 seconds
 * with no data. CloseSocket tears down the streams and the socket; it is called when a connect
 * fails, before each reconnect and in a finally on exit. Stop sets the volatile flag and waits for
 * the worker.
 */
package com.ralnevan.adsb_hub.inputs;

import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;
import com.ralnevan.adsb_hub.interfaces.IInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class SBS3TcpInput extends IInput {

    public static final String TYPE = "sbs3_tcp";

    private Socket socket;
    private InputStream dataStream;
    private OutputStream commandStream;
    /**
     * Shared by every read and passed to the processor directly, so the processor must be done
     * with it before it returns; the next read zeroes and overwrites it.
     */
    private byte[] buffer;
    private IBinaryProcessor processor;

    private Thread worker;
    private volatile boolean stop;


    public SBS3TcpInput(final int bufferSize) {
        type = TYPE;
        buffer = new byte[bufferSize];
    }

    @Override
    public boolean setBinaryProcessor(IBinaryProcessor processor) {
        this.processor = processor;

        return true;
    }

    /**
     * Closes each of the three in its own try so one failure does not stop the others being
     * closed, and nulls each field so the loop's null check and a later reconnect start from
     * nothing. Fields that are already null are skipped.
     */
    private void CloseSocket() {
        // close old connection
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dataStream = null;
        }

        if (commandStream != null) {
            try {
                commandStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            commandStream = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    @Override
    public boolean Start() {
        boolean result = true;
        stop = false;

        worker = new Thread() {
            @Override
            public void run() {
                long lastData = System.currentTimeMillis();

                try {
                    // A failed first connect does not end the thread: lastData still holds the
                    // start time, so the loop idles and the first retry comes after 60 seconds.
                    try {
                        socket = new Socket();
                        socket.setTcpNoDelay(true);
                        socket.setReceiveBufferSize(buffer.length);
                        socket.connect(new InetSocketAddress(host, port.intValue()));
                        dataStream = socket.getInputStream();
                        commandStream = socket.getOutputStream();
                    } catch (Exception ex) {
                        System.out.println("SBS3TcpInput can't connect, waiting 60 seconds...");
                        CloseSocket();
                    }

                    while (!stop) {

                        try {
                            // The available() check keeps the loop from waiting in read, so it
                            // goes on checking stop and the timeout; idle passes sleep 20 ms.
                            if (dataStream != null && dataStream.available() > 0) {
                                Arrays.fill(buffer, (byte) 0);
                                int length = dataStream.read(buffer, 0, buffer.length);

                                if (length > 0) {
                                    lastData = System.currentTimeMillis();
                                    try {
                                        // Runs on this thread, so a slow processor delays the next
                                        // read. An index error from it is logged and reading goes
                                        // on; running out of memory exits the whole process with
                                        // status 1.
                                        processor.Process(buffer, 0, length, "", color);
                                    } catch (ArrayIndexOutOfBoundsException ex) {
                                        ex.printStackTrace();
                                        Thread.sleep(10);
                                    } catch (OutOfMemoryError mex) {
                                        mex.printStackTrace();
                                        System.out.println("SBS3TcpInput OutOfMemory");
                                        System.exit(1);
                                    }
                                }
                            } else {
                                Thread.sleep(20);
                            }
                        } catch (IOException ex) {
                            // A broken connection is made anew at once below.
                            ex.printStackTrace();
                            lastData = 0;
                        }

                        // True at once after an IOException (lastData is 0), and otherwise after
                        // 60000 ms without bytes. lastData is reset first, so a failed reconnect
                        // waits another 60 seconds.
                        if (System.currentTimeMillis() - lastData > 60000) { // 60 sec
                            System.out.println("No data for 60 seconds, reconnecting...");
                            lastData = System.currentTimeMillis();
                            try {
                                CloseSocket();

                                // make new one
                                socket = new Socket();
                                socket.setTcpNoDelay(true);
                                socket.setReceiveBufferSize(buffer.length);
                                socket.connect(new InetSocketAddress(host, port.intValue()));
                                dataStream = socket.getInputStream();
                                commandStream = socket.getOutputStream();

                                System.out.println("Connected");
                            } catch (Exception ex) {
                                System.out.println("Can't connect: " + ex.getMessage() + ", reconnecting in 60 seconds...");
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on a normal stop and after any exception, so the socket is closed
                    // however the loop ends.
                    CloseSocket();
                }

                System.out.println(String.format("[STOP] Thread for %s has been finished", type));
            }
        };

        worker.start();

        return result;
    }

    @Override
    public boolean Stop() {
        boolean result = true;

        // Joined with no time limit; Stop returns once the worker has left its loop and closed the
        // socket.
        if (worker != null) {
            if (worker.isAlive()) {
                stop = true;
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            worker = null;
        }

        return result;
    }

}
