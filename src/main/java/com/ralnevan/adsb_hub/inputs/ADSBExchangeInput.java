/*
 * Reads JSON text over TCP from the inherited host and port on a worker thread, and hands each
 * chunk that starts with '{' and ends with '}' to the binary processor. Start parses the optional
 * latitude, longitude and radius params and then launches the worker. Stop sets the volatile flag
 * and joins the thread. The worker reconnects after read errors and after 60 seconds with no data,
 * and closes its streams and socket when the loop ends.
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

public class ADSBExchangeInput extends IInput
{
	private Socket socket;

	private InputStream dataStream;

	private OutputStream commandStream;

	/**
	 * This buffer also sets the socket's receive buffer size, and a chunk is built up in it from
	 * index 0 until it ends with '}'.
	 */
	private byte[] buffer;

	private IBinaryProcessor processor;

	private Thread worker;

	/**
	 * It is volatile so the worker thread sees the value that Stop writes from another thread.
	 */
	private volatile boolean stop;

	private double latitude = 0;

	private double longitude = 0;

	private double radius = 10;

	public static final String TYPE = "adsb_exchange";

	public ADSBExchangeInput(int inputBufferSize)
	{
		super();

		type = TYPE;
		buffer = new byte[inputBufferSize];
	}

	@Override
	public boolean setBinaryProcessor(IBinaryProcessor processor)
	{
		this.processor = processor;

		return true;
	}

	@Override
	public boolean Start()
	{
		// A bad number is logged, keeps the default value and makes the result false, but the
		// worker is still started.
		boolean result = true;

		if (params.containsKey("latitude"))
		{
			String s = params.get("latitude");
	        try
	        {
	            latitude = Double.parseDouble(s);
	        }
	        catch (NumberFormatException nfe)
	        {
	            System.out.println("Latitude value is not correct");
	            result = false;
	        }
		}

		if (params.containsKey("longitude"))
		{
			String s = params.get("longitude");
	        try
	        {
	            longitude = Double.parseDouble(s);
	        }
	        catch (NumberFormatException nfe)
	        {
	            System.out.println("Longitude value is not correct");
	            result = false;
	        }
		}

		if (params.containsKey("radius"))
		{
			String s = params.get("radius");
	        try
	        {
	            radius = Double.parseDouble(s);
	        }
	        catch (NumberFormatException nfe)
	        {
	            System.out.println("Radius value is not correct");
	            result = false;
	        }
		}

		// It is reset here so that calling Start again after Stop runs the loop once more.
		stop = false;
		worker = new Thread()
		{
			@Override
			public void run()
			{
				long lastData = System.currentTimeMillis();
				int offset = 0;

				Arrays.fill(buffer, (byte)0);

				try
				{
					try
					{
						socket = new Socket();
						socket.setTcpNoDelay(true);
						socket.setReceiveBufferSize(buffer.length);
						socket.connect(new InetSocketAddress(host, port.intValue()));
						dataStream = socket.getInputStream();
						commandStream = socket.getOutputStream();
					}
					catch (IOException ex)
					{
						// A failed first connect is tried again at once by the reconnect below.
						System.out.println("Can't connect: " + ex.getMessage());
						lastData = 0;
					}

					while (stop == false)
					{
						try
						{
							// Checking available() instead of blocking in read lets the loop
							// re-check the stop flag after each 10 ms sleep, and a null stream
							// after a failed connect just sleeps.
							if (dataStream != null && dataStream.available() > 0)
							{
								int length = dataStream.read(buffer, offset, buffer.length - offset);
								if (length > 0)
								{
									lastData = System.currentTimeMillis();

									// Data is kept only while index 0 holds '{', so a read that
									// does not begin a JSON chunk is overwritten by the next one.
									if (buffer[0] == '{')
									{
										// A chunk is complete when the last byte read is '}', so
										// reads of 100 and then 50 bytes ending in '}' give
										// Process(buffer, 0, 150).
										if (buffer[offset + length - 1] == '}')
										{
											try
											{
												processor.Process(buffer, 0, offset + length, "", color);
											}
											catch (ArrayIndexOutOfBoundsException ex)
											{
												ex.printStackTrace();

												Thread.sleep(10);
											}
											offset = 0;
										}
										else
										{
											// An unfinished chunk makes the next read append after
											// the bytes already held.
											offset = offset + length;

											// just to protect from unparsable messages
											if (offset >= buffer.length)
											{
												System.out.println("OVERFLOW " + offset);
												// A full buffer with no closing brace is discarded
												// by restarting at index 0.
												offset = 0;
											}
										}
									}
								}
							}
							else
							{
								Thread.sleep(10);
							}
						}
						catch (IOException ex)
						{
							// A broken connection is made anew at once below.
							ex.printStackTrace();
							lastData = 0;
						}

						// we have to reconnect timeout in 1 minute
						if ((System.currentTimeMillis() - lastData) > 60000)
						{
							System.out.println("No data for 60 seconds, reconnecting...");
							// The timer is reset before the attempt, so a failed reconnect is
							// retried 60 seconds later and not on every pass.
							lastData = System.currentTimeMillis();

							try {
								// The old streams and socket are closed and nulled first, so a
								// failed connect leaves dataStream null and the loop only sleeps.
								if (dataStream != null)
								{
									dataStream.close();
									dataStream = null;
								}

								if (commandStream != null)
								{
									commandStream.close();
									commandStream = null;
								}

								if (socket != null)
								{
									socket.close();
									socket = null;
								}

								socket = new Socket();
								socket.setTcpNoDelay(true);
								socket.setReceiveBufferSize(buffer.length);
								socket.connect(new InetSocketAddress(host, port.intValue()));
								dataStream = socket.getInputStream();
								commandStream = socket.getOutputStream();

								System.out.println("Connected");
							}
							catch (Exception ex)
							{
								System.out.println("Can't connect: " + ex.getMessage() + ", reconnecting in 60 seconds...");
							}
						}
					}

					// After the stop flag ends the loop, this releases whatever connection is
					// still open.
					if (dataStream != null)
					{
						dataStream.close();
						dataStream = null;
					}

					if (commandStream != null)
					{
						commandStream.close();
						commandStream = null;
					}

					if (socket != null)
					{
						socket.close();
						socket = null;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				System.out.println(String.format("[STOP] Thread for %s has been finished", type));
			}
		};

		worker.start();

		return result;
	}

	@Override
	public boolean Stop()
	{
		boolean result = true;

		if (worker != null)
		{
			// Only a live worker is signalled and joined, and join returns once the loop sees the
			// flag at its next check.
			if (worker.isAlive())
			{
				stop = true;
				try
				{
					worker.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			// The field is cleared in every case, so a later Start creates a new thread.
			worker = null;
		}

		return result;
	}
}
