/*
 * Reads a TCP byte stream on one worker thread and passes each read directly to the
 * IBinaryProcessor on that same thread. Start launches the worker. It connects, then polls the
 * stream with available() and read(), and closes and reopens the connection after an IOException
 * or 60 seconds without data. Stop sets the volatile flag and joins the worker, which closes the
 * streams and the socket as it leaves the loop.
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

public class SBSTcpInput extends IInput {

    public static final String TYPE = "sbs_tcp";

    private Socket socket;
    private InputStream dataStream;
    private OutputStream commandStream;
    /**
     * Reused for every read and given to the processor directly, so its contents hold only until
     * the processor returns.
     */
    private byte[] buffer;
    private IBinaryProcessor processor;

    private Thread worker;
    private volatile boolean stop;


    public SBSTcpInput(final int bufferSize) {
        type = TYPE;
        buffer = new byte[bufferSize];
    }

    @Override
    public boolean setBinaryProcessor(IBinaryProcessor processor) {
        this.processor = processor;

        return true;
    }

    @Override
    public boolean Start() {
        boolean result = true;
        stop = false;

        worker = new Thread() {
            @Override
            public void run() {
                long lastData = System.currentTimeMillis();

                // Exceptions other than IOException, from the connect or the loop, reach the outer
                // catch and end the thread; for example, an out-of-range port makes
                // InetSocketAddress throw IllegalArgumentException.
                try {
                    try {
                        socket = new Socket();
                        socket.setTcpNoDelay(true);
                        socket.setReceiveBufferSize(buffer.length);
                        socket.connect(new InetSocketAddress(host, port.intValue()));
                        dataStream = socket.getInputStream();
                        commandStream = socket.getOutputStream();
                    } catch (IOException ex) {
                        // A failed first connect is tried again at once by the reconnect below.
                        System.out.println("Can't connect: " + ex.getMessage());
                        lastData = 0;
                    }

                    while (!stop) {

                        try {
                            // Reading only what available() reports keeps the loop from blocking
                            // in read, so stop and the timeout are checked about every 10 ms when
                            // idle.
                            if (dataStream != null && dataStream.available() > 0) {
                                Arrays.fill(buffer, (byte) 0);
                                int length = dataStream.read(buffer, 0, buffer.length);

                                if (length > 0) {
                                    lastData = System.currentTimeMillis();
                                    try {
                                        // Index errors from the processor are logged and followed
                                        // by a 10 ms pause, and reading goes on; any other runtime
                                        // exception reaches the outer catch and ends the thread.
                                        processor.Process(buffer, 0, length, "", color);
                                    } catch (ArrayIndexOutOfBoundsException ex) {
                                        ex.printStackTrace();
                                        Thread.sleep(10);
                                    }
                                }
                            } else {
                                Thread.sleep(10);
                            }
                        } catch (IOException ex) {
                            // A broken connection is made anew at once below.
                            ex.printStackTrace();
                            lastData = 0;
                        }

                        // lastData is 0 after a failed first connect or an IOException, so this
                        // fires on the next check; otherwise it fires after 60000 ms of silence.
                        // Because lastData is reset first, a failed reconnect is retried after
                        // another 60 seconds.
                        if (System.currentTimeMillis() - lastData > 60000) { // 60 sec
                            System.out.println("No data for 60 seconds, reconnecting...");
                            lastData = System.currentTimeMillis();
                            try {
                                // close old connection
                                if (dataStream != null) {
                                    dataStream.close();
                                    dataStream = null;
                                }

                                if (commandStream != null) {
                                    commandStream.close();
                                    commandStream = null;
                                }

                                if (socket != null) {
                                    socket.close();
                                    socket = null;
                                }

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

                    // Cleanup for the path where stop ends the loop: streams first, then the
                    // socket.
                    if (dataStream != null) {
                        dataStream.close();
                        dataStream = null;
                    }

                    if (commandStream != null) {
                        commandStream.close();
                        commandStream = null;
                    }

                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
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

        // Joined with no time limit, so Stop returns after the worker has closed its connection
        // and ended.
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
