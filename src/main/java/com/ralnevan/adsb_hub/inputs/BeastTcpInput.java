/*
 * Reads a raw byte stream from a TCP server on a background thread and hands each chunk to the
 * attached binary processor, tagged with the input's color. Start launches the worker, which
 * connects to the inherited host and port and polls the stream. It reconnects after any exception
 * or after 60 seconds without data, and waits 15 seconds after a failed connect. Stop sets the
 * shared volatile flag and joins the worker, which closes its own socket on the way out.
 * setBinaryProcessor must be called before data arrives, since Process is called without a null
 * check.
 */
package com.ralnevan.adsb_hub.inputs;

import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;
import com.ralnevan.adsb_hub.interfaces.IInput;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class BeastTcpInput extends IInput {

	public final static String TYPE = "beast_tcp";

	/**
	 * Allocated once in the constructor and also used as the socket receive buffer size and the
	 * read limit, so each Process call gets at most bufferSize bytes.
	 */
	private byte[] buffer;
	private Socket socket;
	private InputStream dataStream;
	private OutputStream commandStream;
	private IBinaryProcessor processor;
	private Thread worker;
	/**
	 * Written by Stop on the caller's thread and read by the worker on every loop pass; volatile
	 * makes the change visible so both loops exit.
	 */
	private volatile boolean stop;

	public BeastTcpInput(int bufferSize) {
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
		worker = new Thread(){
			public void run(){
				// Time of the last non-empty read, used for the 60-second silence check; it is
				// reset on reconnect so a fresh connection gets a full minute.
				long lastData = System.currentTimeMillis();
				while (!stop) {
					try {
						// After the first pass the block below has connected already
						if(socket == null)
						{
							socket = new Socket();
							socket.setTcpNoDelay(true);
							socket.setReceiveBufferSize(buffer.length);
							socket.connect(new InetSocketAddress(host, port.intValue()));
						}

						dataStream = socket.getInputStream();
						commandStream = socket.getOutputStream();

						while (!stop) {
							// Checking available() avoids blocking in read, so the stop flag and
							// timeout are rechecked at least every 10 ms.
							if(dataStream != null && dataStream.available() > 0)
							{
								Arrays.fill(buffer, (byte) 0);
                           	   	int length = dataStream.read(buffer, 0, buffer.length);
								if(length > 0)
								{
	                        	   	lastData = System.currentTimeMillis();
	                        	   	try
									{
										processor.Process(buffer, 0, length, "", color);
									}
	                        	   	catch(ArrayIndexOutOfBoundsException ex)
	                        	   	{
	                        	   		ex.printStackTrace();
	                        	   		// A bounds error from the processor is logged and the
	                        	   		// connection kept; the chunk is dropped and reading
	                        	   		// resumes after 10 ms.
	                        	   		Thread.sleep(10);
	                        	   	}
	                        	   	catch(OutOfMemoryError mex)
	                        	   	{
	                        	   		mex.printStackTrace();
	                        	   		System.out.println("BeastTcpInput OutOfMemory");
	                        	   		// Running out of memory terminates the whole JVM with
	                        	   		// status 1, not just this input.
	                        	   		System.exit(1);
	                        	   	}
								}
							}
							else
							{
								Thread.sleep(10);
							}
							// Example: with the last read at t=0 and now at t=60001 ms, the gap
							// exceeds 60000, so the inner loop breaks and the block below closes
							// and reconnects.
							if(System.currentTimeMillis() - lastData > 60*1000)
							{
								System.out.println("No data for 60 seconds, reconnecting...");
								lastData = System.currentTimeMillis();
								break;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// Runs after every break or exception: it closes and nulls both streams and
					// the socket, then reconnects at once unless stopping, so the connect block at
					// the top is skipped on the next pass.
					try{
						if(dataStream != null)
						{
							dataStream.close();
							dataStream = null;
						}
						if(commandStream != null)
						{
							commandStream.close();
							commandStream = null;
						}
						if(socket != null)
						{
							socket.close();
							socket = null;
						}
						if(!stop)
						{
							socket = new Socket();
							socket.setTcpNoDelay(true);
							socket.setReceiveBufferSize(buffer.length);
							socket.connect(new InetSocketAddress(host, port.intValue()));
							dataStream = socket.getInputStream();
							commandStream = socket.getOutputStream();
							System.out.println("Connected");
						}
					} catch (Exception ex) {
						// The stop flag is not checked during this sleep, so Stop can wait up to
						// 15 seconds before join returns.
						System.out.println("Can't connect: " + ex.getMessage() + ", reconnecting in 15 seconds...");
						lastData = System.currentTimeMillis();
						try{Thread.sleep(15*1000);}catch(Exception exc){}
					}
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
		
		if(worker != null)
		{
			if(worker.isAlive())
			{
				// Stop only signals and waits; closing the streams and socket is left to the
				// worker's cleanup block.
				stop = true;
				try {
					worker.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Clearing the reference makes a second Stop return at once and lets Start create a
			// fresh thread.
			worker = null;
		}
		
		return result;
	}
}
