/*
 * Streams GDL90 traffic and heartbeat messages over UDP to one receiver at a time. With an ffport
 * parameter, Start runs a listener that waits for a broadcast naming a port, then starts a sender
 * thread aimed at the broadcaster's address. Otherwise, with a positive port, it starts one sender
 * for the configured host and port. All senders watch the shared volatile stop flag, the listener
 * has its own stopFF flag, and the clients map holds each sender under a host_port key.
 */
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

public class GDL90Output extends IOutput {

	public final static String TYPE = "gdl90";
	
	private Thread workerForeFlight;
	private volatile boolean stop;
	private volatile boolean stopFF;
	private DatagramSocket socket;
	private InetAddress ia;
	/**
	 * Keyed by host_port; each path that adds a sender leaves at most one entry in the map.
	 */
	private HashMap<String, Thread> clients;
    private IAirplaneController controller;
	
	public GDL90Output() {
		this.type = TYPE;
		this.params = new HashMap<String, String>();
		this.clients = new HashMap<String, Thread>();
	}

    public boolean setAirplaneController(IAirplaneController controller) {
        this.controller = controller;
        return true;
    }

    @Override
    public IAirplaneController getAirplaneController() {
        return this.controller;
    }

    /**
     * Returns true unconditionally; UDP sending has no connection to check.
     */
    @Override
    public boolean hasClient() {
        return true;
    }
	
    private InetAddress GetInetAddress() {
    	InetAddress ia = null;
    	try {
    		ia = InetAddress.getLocalHost();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    	return ia;
    }
    
	@Override
	public boolean Start() {
		boolean result = false;
		try {
			// The resolved address is stored in ia, while the sender threads resolve their target
			// from the host string themselves.
			if(this.host == null || this.host.length() == 0) {
				this.ia = GetInetAddress();
			}
			else {
				this.ia = InetAddress.getByName(this.host);
			}
			
			this.stopFF = false;
			// When ffport is present, the configured port starts no sender. If neither ffport nor
			// a positive port is set, nothing starts and Start still returns true.
			if(this.params.containsKey("ffport")) {
				this.workerForeFlight = createForeFlightThread(this.params.get("ffport"));
				this.workerForeFlight.start();
			}
			else if(this.port > 0L) {
				this.stop = false;
				Thread t = this.createClientThread(this.host, this.port.intValue());
				// With no host configured, the key becomes null_ plus the port, and the sender's
				// InetAddress.getByName(null) resolves to the loopback address.
				String key = String.format("%s_%d", this.host, this.port.intValue());
				this.clients.put(key, t);
				t.start();
			}
			
			result = true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private Thread createForeFlightThread(final String ffport) {
		Thread t = new Thread() {
			public void run() {
				byte[] buf = new byte[65536];
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				
				try {
					socket = new DatagramSocket(Integer.parseInt(ffport));
					// The 5 s receive timeout lets the loop recheck stopFF, so Stop may wait up to
					// about 5 s for this thread.
					socket.setSoTimeout(5000);
					
					while(!stopFF) {
						try {
							// First, we listen for a broadcast message from ForeFlight
							// The ForeFlight broadcast message will contain the device IP address and port to
							// send traffic data to

							// Listen for the ForeFlight broadcast UDP message
							socket.receive(dp);
							
							// We received a packet
							if(stopFF)
								break;
							
		                    // The port key is searched in this log line, prefix included, so a
		                    // found key always has an index above zero.
		                    String rcvd = "rcvd from " + dp.getAddress() + ", " + dp.getPort() + ": "
		                            + new String(dp.getData(), 0, dp.getLength());
		                    System.out.println(rcvd);
		                    
		                    // Look for the "port", we've got it all
		                    int index = rcvd.indexOf("\"port\":");
		                    if(index > 0) {
			                    int index2 = rcvd.indexOf("}", index);
			                    if(index2 > index) {
			                    	String host = dp.getAddress().toString();
			                    	if(host.startsWith("/"))
			                    		host = host.substring(1);
			                    	// The digits after "port": count, spaces or further fields aside
			                    	final int newPort = Integer.parseInt(rcvd.substring(index + 7, index2).trim().split("\\D")[0]);
			                    	
			                    	// Example: a payload {"GDL90":{"port":4000}} leaves 4000
			                    	// between the key and the first closing brace. A quoted value
			                    	// such as "4000" splits to an empty first piece, and the
			                    	// resulting NumberFormatException is ignored below.
			                    	String key = String.format("%s_%d", host, newPort);
			                    	// A repeat broadcast from the same host and port leaves the
			                    	// running sender alone.
			                    	if(!clients.containsKey(key)) {
				                    	// Terminate the old ones
				                    	stop = true;
				                    	// The shared stop flag must stay true while joining, since
				                    	// closeThread only waits. It is cleared before the new
				                    	// sender starts, or that sender would exit at once.
				                    	for(Thread t: clients.values())
				                    		closeThread(t);
				                    	
				                    	clients.clear();
				                    	stop = false;
				                    	
				                    	// Create new one
				                    	Thread clientThread = createClientThread(host, newPort);
				                    	clients.put(key, clientThread);
				                    	clientThread.start();
			                    	}
			                    }
		                    }
						}
						catch (SocketTimeoutException | NumberFormatException e) {
							
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					if(socket != null)
						socket.close();
				}
				
				System.out.println(String.format("[STOP] ForeFlightThread for %s has been finished", type));
			}			
		};
		
		return t;
	}

	private Thread createClientThread(final String h, final int newPort) {
		Thread t = new Thread() {
			public void run() {
				// Send all data to selected client

				System.out.println(String.format("GDL90 service registered for %s port %d", h, newPort));

				// Its own socket: the listener keeps the one it receives on
				DatagramSocket socket = null;
				try {
					// The sender binds locally to the same port number it sends to.
					socket = new DatagramSocket(newPort);
					socket.setSoTimeout(1000);
					long lastBatch = 0L;
					
					while(!stop) {
						try {
							long requestTimestamp = System.currentTimeMillis();
						
							// Traffic goes out once more than 3000 ms have passed since the last
							// batch. Each loop pass lasts about a second, so batches fall roughly
							// every three to four passes.
							if(requestTimestamp - lastBatch > 3 * 1000) {
								lastBatch = requestTimestamp;
								
								Airplane[] airplanes = controller.getAirplanesByType((byte) 0, (byte)0, "", 0);

								int positionReports = 0;
								if(airplanes != null && airplanes.length > 0)
								{
									for(Airplane a : airplanes) {
										// 5 seconds limit
										if(requestTimestamp - a.getLastEventTimestamp() < 5 * 1000) {
											
											// Send Traffic Report
											byte[] data = TrafficReportMessage.generate(a);
											// Only aircraft with an event in the last 5 s are
											// reported. Each report is generated, passed through
											// Crc.prepareMessage and sent as its own datagram.
											byte[] crcData = Crc.prepareMessage(data);
											DatagramPacket traffic = new DatagramPacket(crcData, crcData.length, InetAddress.getByName(h), newPort);
											socket.send(traffic);

											positionReports++;
											// Checking stop between datagrams lets a large batch
											// end early when the sender is being replaced or
											// stopped.
											if(stop)
												break;
										}
									}
								}
								System.out.print(" GDL90:" + positionReports);
								System.out.println("");
							}
							// Sleeping for the rest of the second makes a heartbeat go out about
							// once per second, after any batch.
							long diff = System.currentTimeMillis() - requestTimestamp;
							if(diff < 1000) {
								Thread.sleep(1000 - diff);
							}
							// Send heartbeat
							byte[] data = HeartbeatMessage.generate();
							byte[] crcData = Crc.prepareMessage(data);
							DatagramPacket traffic = new DatagramPacket(crcData, crcData.length, InetAddress.getByName(h), newPort);
							socket.send(traffic);
							System.out.print(". ");
							
						}
						catch (SocketTimeoutException e) {
							
						}
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				finally {
					if(socket != null)
						socket.close();
				}
				
				System.out.println(String.format("[STOP] Thread for %s has been finished", type));
			}
		};
		
		return t;
	}
	
	
	/**
	 * Only joins, without a timeout. The caller must first set the flag the thread watches, or the
	 * join does not return.
	 */
	private void closeThread(Thread t) {
		if(t != null) {
			// JOIN
			if(t != null && t.isAlive()) {
				try {
					t.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	@Override
	public boolean Stop() {
		// The listener is stopped first, since it can clear stop and start a new sender; stopping
		// the senders before it could leave one running after Stop returns.
		this.stopFF = true;
		closeThread(this.workerForeFlight);
		this.workerForeFlight = null;
		
		this.stop = true;
		for(Thread t: clients.values())
			closeThread(t);
		
		clients.clear();

		return true;
	}

}
