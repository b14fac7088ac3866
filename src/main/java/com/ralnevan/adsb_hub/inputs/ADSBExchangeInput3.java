package com.ralnevan.adsb_hub.inputs;

import com.ralnevan.adsb_hub.domain.AirportItem;
import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;
import com.ralnevan.adsb_hub.interfaces.IInput;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// RAPIDAPI version of ADSBExchangeInput2
public class ADSBExchangeInput3 extends IInput {

	public static final String TYPE = "adsb_exchange";

	private IBinaryProcessor processor = null;
	private Thread worker = null;
	/**
	 * Volatile so the flag written by Stop is seen by the worker; it is read only at the top of
	 * each pass.
	 */
	private volatile boolean stop = false;
	/**
	 * Both coordinates left at 0 switch the query to the output's current airport position.
	 */
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Miles, at most 250 after Start, and rounded up to a whole number in the URL, so 0.4 becomes
	 * dist/1.
	 */
	private double radius = 10;
	/**
	 * Seconds slept after each pass, never below 3 once Start has run.
	 */
	private int interval = 10;
	private String mlat_color = null;
	private String key = null;


	public ADSBExchangeInput3() {
		super();
		type = TYPE;
	}
	@Override
	public boolean setBinaryProcessor(IBinaryProcessor processor) {
		this.processor = processor;
		return true;
	}

	@Override
	public boolean Start() {
		boolean result = true;

		// An empty latitude or longitude keeps the 0 default. An unparsable one, like radius and
		// interval errors, makes Start return false.
		if(params.containsKey("latitude")) {
			String s = params.get("latitude");
			if(s.length() > 0){
				try{
					latitude = Double.parseDouble(s);
				}
				catch(NumberFormatException nfe){
					System.out.println("Latitude value is not correct");
					result = false;
				}
			}
		}

		if(params.containsKey("longitude")) {
			String s = params.get("longitude");
			if(s.length() > 0){
				try{
					longitude = Double.parseDouble(s);
				}
				catch(NumberFormatException nfe){
					System.out.println("Longitude value is not correct");
					result = false;
				}
			}
		}

		if(params.containsKey("radius")) {
			String s = params.get("radius");
			try{
				radius = Double.parseDouble(s);
				if(radius > 250){
					radius = 250;
					System.out.println("Radius value can't be more than 250 miles, setting 250");
				}
			}
			catch(NumberFormatException nfe){
				System.out.println("Radius value is not correct");
				result = false;
			}
		}

		if(params.containsKey("interval")) {
			String s = params.get("interval");
			try{
				interval = Integer.parseInt(s);
				if(interval < 3){
					interval = 3;
					System.out.println("Interval value can't be less than 3 seconds, setting 3");
				}
			}
			catch(NumberFormatException nfe){
				System.out.println("Interval value is not correct");
				result = false;
			}
		}

		if(params.containsKey("mlat_color")) {
			mlat_color = params.get("mlat_color");
		}

		if(params.containsKey("key")) {
			key = params.get("key");
		}

		// Cleared so the new worker does not see a stop left over from an earlier Stop.
		stop = false;

		worker = new Thread() {
			@Override
			public void run() {
				long lastData = System.currentTimeMillis();
				byte[] xbuffer = null;
				try {
					while(!stop){
						// No request is made while an attached output has no client; the worker
						// just sleeps and checks again.
						if(forOutput != null) {
                            if (!forOutput.hasClient()) {
							    Thread.sleep(interval*1000);
							    continue;
                            }
                        }

						String url = "";

						// With no current airport the URL stays empty and the pass only sleeps.
						if(latitude == 0 && longitude==0 && forOutput != null) {
							AirportItem airportItem = forOutput.getAirplaneController().getCurrentAirportItem();
							if(airportItem!=null){
								url = "https://"+host+String.format("/v2/lat/%f/lon/%f/dist/%d/", airportItem.latitude, airportItem.longitude, (int) Math.ceil(radius));
                            }
						}
                        else{
							url = "https://"+host+String.format("/v2/lat/%f/lon/%f/dist/%d/", latitude, longitude, (int) Math.ceil(radius));
                        }

						if(url.length()==0){
                            Thread.sleep(interval*1000);
                            continue;
                        }

						HttpURLConnection con = null;
						try{
							URL obj = new URL(url);
							con = (HttpURLConnection) obj.openConnection();
							con.setRequestMethod("GET");
						    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
							con.setRequestProperty("Accept", "application/json");
							// Both headers are sent on every request; key is whatever the key
							// param held.
							con.setRequestProperty("X-RapidAPI-Key", key);
                            con.setRequestProperty("X-RapidAPI-Host", host);

							// Connect and read each time out after 5 s, so one pass takes at most
							// about 10 s plus the sleep.
							con.setConnectTimeout(5000);
							con.setReadTimeout(5000);
							con.setDoInput(true);
							con.setDoOutput(true);

							int responseCode = con.getResponseCode();

							System.out.println("\nSending 'GET' request to URL : " + url);

							if(responseCode==200){
								InputStream stream = con.getInputStream();
								ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
								xbuffer = new byte[16384];
								int bytesRead = 0;
								// Collects the body in 16 KB reads until end of stream, so bodies
								// of any size reach the processor whole.
								while ((bytesRead = stream.read(xbuffer)) > 0) {
									responseBody.write(xbuffer, 0, bytesRead);
								}
								stream.close();
								byte[] buffer = responseBody.toByteArray();

								int len = buffer.length;

								System.out.println("Response code: "+responseCode + " Length: " + len);

								if(len>0){
									lastData = System.currentTimeMillis();
									// Index errors from the processor are logged and the loop
									// continues; other exceptions reach the catch below.
									try{
										processor.Process(buffer, 0 , len, "", mlat_color);
									}
									catch(ArrayIndexOutOfBoundsException ex){
										ex.printStackTrace();
										Thread.sleep(10);
									}
								}
							}
							else{
								System.out.println("ERROR Response code: "+responseCode);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						finally {
							if(con!=null){
								con.disconnect();
							}
						}

						// Being interrupted during any sleep ends the loop through the outer
						// catch.
						Thread.sleep(interval*1000);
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
	
	/**
	 * Waits for the worker to end, which can take a full interval plus request timeouts; the
	 * result is always true.
	 */
	@Override
	public boolean Stop(){
		boolean result = true;
		if(worker!=null){
			if(worker.isAlive()){
				this.stop = true;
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
