/*
 * Connects to an rtl_tcp server and reads its raw byte stream on one reading thread. It spreads
 * the chunks it reads over a fixed pool of processing threads that feed the IBinaryProcessor.
 * Start launches the reader, which opens the socket, reads the 12-byte header, sends a sample-rate
 * and a frequency command, then copies each read into a new ByteBuffer on a queue shared with the
 * processors. A connection that raises an IOException or stays silent for 60 seconds is closed and
 * opened anew. Stop sets the reader's volatile flag and each processor's AtomicBoolean, then joins
 * the threads. The processor is read when the first chunk arrives, so setBinaryProcessor must have
 * been called by then.
 */
package com.ralnevan.adsb_hub.inputs;

import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;
import com.ralnevan.adsb_hub.interfaces.IInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class RtlTcpInput extends IInput {

    public static final String TYPE = "rtl_tcp";

    /**
     * Command codes sent as the first byte of the 5-byte messages built by SendCommand.
     */
    private static final byte CMD_SET_FREQ = 0x01;
    private static final byte CMD_SET_SAMPLE_RATE = 0x02;
    private static final byte CMD_SET_TUNER_GAIN_MODE = 0x03;

    private Socket socket;
    private InputStream dataStream;
    private OutputStream commandStream;
    /**
     * Reused for every read and for the header, so its contents change on each pass of the loop;
     * only copies of it go onto the queue. Its length also sets the socket receive buffer size.
     */
    private byte[] buffer;
    private IBinaryProcessor processor;

    private Thread worker;
    /**
     * volatile so that a value set by Stop on the caller's thread is seen by the reading loop.
     */
    private volatile boolean stopReading;

    private Thread[] processing;
    /**
     * One flag per processing thread, matched to processing by index, so each thread is told to
     * stop on its own; the flags are created fresh in Start.
     */
    private AtomicBoolean[] stopProcessing;


    /**
     * bufferSize is the most bytes taken by one read; processingThreads fixes how many threads
     * Start launches to drain the queue.
     */
    public RtlTcpInput(final int bufferSize, final int processingThreads) {
        type = TYPE;
        buffer = new byte[bufferSize];
        processing = new Thread[processingThreads];
        stopProcessing = new AtomicBoolean[processingThreads];
    }

    @Override
    public boolean setBinaryProcessor(IBinaryProcessor processor) {
        this.processor = processor;

        return true;
    }

    @Override
    public boolean Start() {
        boolean result = true;
        stopReading = false;

        // Created on each Start call and shared only by the threads started here;
        // ConcurrentLinkedQueue lets one reader offer and several processors poll without locking.
        final ConcurrentLinkedQueue<ByteBuffer> queue = new ConcurrentLinkedQueue<>();

        worker = new Thread() {
            @Override
            public void run() {
                long lastData = System.currentTimeMillis();
                try {
                    // A failure in this connect or in the header read drops to the outer catch and
                    // ends the reading thread with no retry; only a connection that was set up
                    // once is reconnected inside the loop.
                    socket = new Socket();
                    socket.setTcpNoDelay(true);
                    socket.setReceiveBufferSize(buffer.length);
                    socket.connect(new InetSocketAddress(host, port.intValue()));
                    dataStream = socket.getInputStream();
                    commandStream = socket.getOutputStream();

                    // 12-byte header sent by the server on connect
                    int len = dataStream.read(buffer, 0, 12);
                    // Any positive count is taken as the header having arrived; a closed stream
                    // (-1) or zero skips the loop, and the thread closes the socket and ends.
                    if (len > 0) {

                        // Each command is 5 bytes, as built by SendCommand. The rate is set before
                        // the frequency on every connect, reconnects included.
                        SendCommand(CMD_SET_SAMPLE_RATE, 2000000);
                        SendCommand(CMD_SET_FREQ, 1090000000);

                        while(!stopReading) {

                            try {
                                // Reading only when available() reports bytes keeps read from
                                // blocking, so the stop flag and the 60-second check are looked at
                                // on every pass; with no stream after a failed reconnect the loop
                                // just sleeps.
                                if (dataStream != null && dataStream.available() > 0) {
                                    Arrays.fill(buffer, (byte) 0);
                                    int length = dataStream.read(buffer, 0, buffer.length);

                                    if (length > 0) {
                                        lastData = System.currentTimeMillis();
                                        // A new buffer of exactly length bytes is queued because
                                        // buffer is zeroed and overwritten on the next pass;
                                        // bb.array() therefore holds only the bytes read, e.g. a
                                        // 300-byte read gives a 300-byte array.
                                        ByteBuffer bb = ByteBuffer.allocate(length);
                                        bb.put(buffer, 0, length);
                                        queue.offer(bb); // hand over to the processing threads
                                    }
                                } else {
                                    Thread.sleep(10);
                                }
                            } catch (IOException ex) {
                                // A broken connection is made anew at once below.
                                ex.printStackTrace();
                                lastData = 0;
                            }

                            // True at once after an IOException, because lastData is then 0;
                            // otherwise true after 60000 ms with no bytes. lastData is reset
                            // before reconnecting, so a failed attempt is retried only after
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

                                    // Consumes the header before the commands are sent, as on the
                                    // first connect.
                                    len = dataStream.read(buffer, 0, 12);

                                    SendCommand(CMD_SET_SAMPLE_RATE, 2000000);
                                    SendCommand(CMD_SET_FREQ, 1090000000);
                                    System.out.println("Connected");
                                } catch (Exception ex) {
                                    // The fields are left as far as the attempt got, e.g. a socket
                                    // with null streams; the loop then sleeps on the missing
                                    // stream until the next 60-second check.
                                    System.out.println("Can't connect: " + ex.getMessage() + ", reconnecting in 60 seconds...");
                                }
                            }
                        }
                    }
                    // Reached when the stop flag ends the loop or the header read got nothing; the
                    // streams are closed before the socket.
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
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                    try {
                        // On this path too the socket is closed, and its streams with it.
                        if (socket != null) {
                            socket.close();
                            socket = null;
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                System.out.println(String.format("[STOP] Reading thread for %s has been finished", type));
            }
        };

        worker.start();

        // Started after the reader; each thread polls the shared queue and sleeps 10 ms when it is
        // empty. With several threads, chunks taken by different threads may reach the processor
        // in any order.
        for (int i = 0; i < processing.length; i++) {

            // Copied into a final local so the anonymous thread can use it for its stop flag and
            // for its prefix, such as "0> " for the first thread.
            final int index = i;
            stopProcessing[index] = new AtomicBoolean(false);

            processing[i] = new Thread() {
                @Override
                public void run() {
                    try {
                        while(!stopProcessing[index].get()) {
                            ByteBuffer bb = queue.poll();

                            if (bb != null) {
                                byte[] data = bb.array();
                                // The whole array is passed, since it was sized to the bytes read.
                                // An exception from the processor ends only this thread.
                                processor.Process(data, 0, data.length, String.format("%d> ", index), color);
                            } else {
                                Thread.sleep(10);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    System.out.println(String.format("[STOP] Processing thread %d for %s has been finished", index, type));
                }
            };
            processing[i].start();
        }

        return result;
    }

    @Override
    public boolean Stop() {
        boolean result = true;

        // The reader is joined with no time limit, so Stop returns only after it has left its loop
        // and closed the socket.
        if (worker != null) {
            if (worker.isAlive()) {
                stopReading = true;
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            worker = null;
        }

        // Processing threads are stopped after the reader, so nothing new is queued when their
        // flags are set. Each is joined for at most 1000 ms, and chunks still in the queue are not
        // processed.
        for (int i = 0; i < processing.length; i++) {
            if (processing[i] != null) {
                if (processing[i].isAlive()) {
                    stopProcessing[i].set(true);
                    try {
                        processing[i].join(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                processing[i] = null;
            }
        }

        return result;
    }


    /**
     * Builds a 5-byte message: the command byte, then value as a 4-byte big-endian int, which is
     * ByteBuffer's default order. For CMD_SET_SAMPLE_RATE with 2000000 (0x1E8480) the bytes are 02
     * 00 1E 84 80. Throws if commandStream is null or the write fails.
     */
    private void SendCommand(byte cmd, int value) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(5);
        bb.put(cmd);
        bb.putInt(value);

        commandStream.write(bb.array());
    }
}
