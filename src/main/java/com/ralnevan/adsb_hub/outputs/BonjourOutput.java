/*
 * Publishes the aircraft feed as a TCP service. When the output's type is bonjour, Start registers
 * an mDNS service for each chosen IPv4 address. It then starts an accept thread that hands each
 * connection to its own BonjourClientThread. Client threads go into a copy-on-write list, so
 * hasClient and Stop can iterate while the accept thread adds to it. Stop unregisters the
 * services, stops the accept thread, then signals and joins each live client.
 */
package com.ralnevan.adsb_hub.outputs;

import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IOutput;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class BonjourOutput extends IOutput {
	
	public static final String TYPE = "bonjour";
	public static final String REMOTE_TYPE = "_adsb._tcp.local.";
	
	private ArrayList<JmDNS> jmdnsList;
	private Thread worker;
	private volatile boolean stop;
	private ServerSocket socket;
	private IAirplaneController controller;
	
	private CopyOnWriteArrayList<BonjourClientThread> clientSockets;
	
	public BonjourOutput() {
		this.jmdnsList = new ArrayList<JmDNS>();
		this.type = TYPE;
		this.params = new HashMap<String, String>();

		this.clientSockets = new CopyOnWriteArrayList<BonjourClientThread>();
	}
	
	public boolean setAirplaneController(IAirplaneController controller) {
		this.controller = controller;
		return true;
	}
	
	public IAirplaneController getAirplaneController() {
		return this.controller;
	}
	

    /**
     * True while at least one client thread is running; finished threads stay in the list but do
     * not count.
     */
    @Override
    public boolean hasClient() {
        for(BonjourClientThread bct : this.clientSockets) {
            if(bct.isAlive())
                return true;
        }
        return false;
    }

    /**
     * Collects the IPv4 addresses of each interface that is up, not loopback and not virtual. Any
     * error is rethrown as a RuntimeException, which Start's inner catch reports as a partial
     * registration.
     */
    private void GetInetAddress(ArrayList<InetAddress> iaList) {
		try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = (NetworkInterface) interfaces.nextElement();
                // filters out 127.0.0.1 and inactive interfaces
                if (iface.isLoopback() || !iface.isUp())
                    continue;
                
                // Skip virtual subinterfaces
                if(iface.isVirtual())
                	continue;

                Enumeration addresses = iface.getInetAddresses();
                while(addresses.hasMoreElements()) {
                    InetAddress addr = (InetAddress) addresses.nextElement();
                    
                    // IPv4 only
                    if (!(addr instanceof Inet4Address)) continue;

                    String ip = addr.getHostAddress();
                    System.out.println(iface.getDisplayName() + " " + ip);
                    iaList.add(addr);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

	@Override
	public boolean Start() {
		boolean result = false;
		
		// A cacheInterval value that is not a number makes parseInt throw, so Start returns false
		// without starting the accept thread.
		try {
			// Get cachInterval from params
			final int cacheInterval = this.params.containsKey("cacheInterval") ? Integer.parseInt(this.params.get("cacheInterval")) : 0;

			ArrayList<InetAddress> iaList = new ArrayList<InetAddress>();
			// Get address from params
			try {
				if(this.host != null && !this.host.isEmpty()) {
					iaList.add(InetAddress.getByName(this.host));
				}
				else {
					GetInetAddress(iaList);
				}

				// If nothing usable was found, the local host address is used, so there is always
				// at least one address for registration and binding.
				if(iaList.isEmpty()) {
					iaList.add(InetAddress.getLocalHost());
				}

				// For each registered address; a smartwatch output registers none
				if(TYPE.equals(this.type)) for(InetAddress ia: iaList) {
					JmDNS jmdns = JmDNS.create(ia);
					// Each registration advertises the output's name on its port, with adsb_hub as
					// the service text.
					ServiceInfo serviceInfo = ServiceInfo.create(REMOTE_TYPE, this.name, this.port.intValue(), "adsb_hub");
					jmdns.registerService(serviceInfo);
					jmdnsList.add(jmdns);
					System.out.println(String.format("Bonjour service registered for %s port %d with cacheInterval %d second(s)", ia.toString(), this.port, cacheInterval));

				}
			}
			catch (Exception ex) {
				// A failure stops further registrations but keeps those already in jmdnsList, and
				// the accept thread is still started.
				ex.printStackTrace();
				System.out.println(String.format("Bonjour service partially registered for port %d with cacheInterval %d second(s)", this.port, cacheInterval));
			}
			
			this.stop = false;
			
			
			worker = new Thread() {
				public void run() {
					try {
						// With a host, the socket binds only on its resolved address
						if(host == null || host.isEmpty())
							socket = new ServerSocket(port.intValue());
						else
							socket = new ServerSocket(port.intValue(), 0, iaList.get(0));
						// A 1 s accept timeout lets the loop recheck the stop flag, so once the
						// flag is set, Stop's join waits about a second at most.
						socket.setSoTimeout(1000);
						while(!stop)
						{
							try {
								Socket clientSocket = socket.accept();

								System.out.println("Bonjour app connected");
								
								// Every client shares the same controller and cache interval.
								BonjourClientThread bct = new BonjourClientThread(clientSocket, cacheInterval, controller);
								clientSockets.add(bct);
								bct.start();
							}
							catch (final SocketTimeoutException e) {
							}
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
					finally {
						try {
							if(socket != null)
								socket.close();
						} catch (IOException e) {
						}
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

		// The result is true only if at least one mDNS instance closed without error, so Stop
		// returns false when nothing was registered, as for a non-bonjour type.
		for(JmDNS jmdns: this.jmdnsList) {
			jmdns.unregisterAllServices();
			try {
				jmdns.close();
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// JOIN
		if(worker != null) {
			if (worker.isAlive()) {
				this.stop = true;
				
				try {
					worker.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			worker = null;
		}

		// Clients
		for(BonjourClientThread bct : this.clientSockets) {
			// Clients are stopped after the accept thread has ended, so no new client joins the
			// list while it is walked. Each join waits until that client has closed its socket.
			if(bct.isAlive()) {
				bct.shutdown();
				try {
					bct.join();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

}
