package com.ralnevan.adsb_hub.inputs;

import com.ralnevan.adsb_hub.domain.AirportItem;
import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;
import com.ralnevan.adsb_hub.interfaces.IInput;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Polls the HTTP JSON endpoint at host for aircraft around a point, once every interval seconds.
 * Only complete JSON bodies are passed to the processor.
 */
public class ADSBExchangeInput2 extends IInput {

	public final static String TYPE = "adsb_exchange"; 

	private double latitude = 0.0;
	private double longitude = 0.0;
	private double radius = 10;
	private int interval = 10;
	private String mlat_color = null;
	private String key = null;
	
	private IBinaryProcessor processor;
	private Thread worker;
	private boolean stop;

	public ADSBExchangeInput2()	{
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

		if(params.containsKey("latitude"))
		{
			String s = params.get("latitude");
			// An empty or unparsable latitude or longitude keeps its previous value (0.0 by
			// default) and does not make Start fail.
			if(s.length() > 0)
			{
				try { latitude = Double.parseDouble(s);	} 
				catch (NumberFormatException e1) { }				
			}
		}
		if(params.containsKey("longitude"))
		{
			String s = params.get("longitude");
			if(s.length() > 0)
			{
				try { longitude = Double.parseDouble(s);	} 
				catch (NumberFormatException e1) { }				
			}
		}
		
		if(params.containsKey("radius"))
		{
			String s = params.get("radius");
			try {
				radius = Double.parseDouble(s);
				// Radius is capped at 250. A value that fails to parse makes Start return false,
				// but the worker still starts with the previous radius.
				if(radius > 250)
				{
					radius = 250;
					System.out.println("Radius value can't be more than 250 miles, setting 250");
				}
			}
			catch(NumberFormatException nfe)
			{
				System.out.println("Radius value is not correct");
				result = false;;
			}
		}
		
		if(params.containsKey("interval"))
		{
			String s = params.get("interval");
			try {
				interval = Integer.parseInt(s);
				// Interval has a floor of 3 seconds and defaults to 10.
				if(interval < 3)
				{
					interval = 3;
					System.out.println("Interval value can't be less than 3 seconds, setting 3");
				}
			}
			catch(NumberFormatException nfe)
			{
				System.out.println("Interval value is not correct");
				result = false;;
			}
		}
		
		if(params.containsKey("mlat_color"))
			mlat_color = params.get("mlat_color");

		if(params.containsKey("key"))
			key = params.get("key");

		stop = false;
		worker = new Thread(){
			public void run(){
				long lastData = System.currentTimeMillis();
				try{
					while (!stop) {
						// While an output exists but has no client, no request is sent. The loop
						// only waits one interval and checks again.
						if(forOutput!=null && !forOutput.hasClient())
						{
							Thread.sleep(interval*1000);
							continue;
						}
						
						String url = "";
						// A position of exactly 0,0 means "use the current airport". If there is
						// no airport, url stays empty and this round sends nothing.
						if(latitude == 0 && longitude == 0 && forOutput!=null)
						{
							AirportItem airportItem = forOutput.getAirportController().getCurrentAirportItem();
							if(airportItem != null)
								url = host + String.format("/aircraft/json/lat/%f/lon/%f/dist/%d/", airportItem.latitude, airportItem.longitude, (int)Math.ceil(radius));
						}
						else
							url = host + String.format("/aircraft/json/lat/%f/lon/%f/dist/%d/", latitude, longitude, (int)Math.ceil(radius));
						
						if(url.length() != 0)
						{
							HttpURLConnection con = null;
							try {
								URL obj = new URL(url);
								con = (HttpURLConnection) obj.openConnection();
								con.setRequestMethod("POST");
								con.setRequestProperty("User-Agent",
										"Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
								con.setRequestProperty("Accept","application/json");
								con.setRequestProperty("api-auth",key);
								// The 5-second connect and read timeouts bound each request. A
								// timeout is logged by the catch below, and polling resumes after
								// the usual sleep.
								con.setConnectTimeout(5000);
								con.setReadTimeout(5000);
								con.setDoInput(true);
								con.setDoOutput(true);
		
								int responseCode = con.getResponseCode();
								System.out.println("\nSending 'POST' request to URL : " + url);
								if (responseCode == 200) {
		
	                               // Read the response string
		                           InputStream stream = con.getInputStream();
		                           // The whole body is collected before processing, so the
		                           // processor always sees one full document.
		                           ByteArrayOutputStream responseBody = new ByteArrayOutputStream();

		                           byte[] xbuffer = new byte[16*1024];
		                           int bytesRead = 0;

		                           while ((bytesRead = stream.read(xbuffer)) > 0) {
		                               responseBody.write(xbuffer, 0, bytesRead);
		                           }
		                           stream.close();

		                           // Process the response
		                           byte[] buffer = responseBody.toByteArray();
		                           int len = buffer.length;
		                           System.out.println("Response code: " + responseCode + " Length: " + len);
		                           
		                           if(len > 0)
		                           {
		                        	   lastData = System.currentTimeMillis();
		                        	   // Bodies that do not start with '{' and end with '}' are
		                        	   // dropped without a message.
		                        	   if((buffer[0] == '{') && (buffer[len-1] == '}'))
		                        		   try
										   {
		                        			   processor.Process(buffer, 0, len, "", mlat_color);
										   }
		                        		   catch(ArrayIndexOutOfBoundsException ex)
		                        		   {
		                        			   ex.printStackTrace();
		                        			   Thread.sleep(10);
		                        		   }
		                        	   
		                           }
								}
							} catch (Exception ex) {
								// Request failures are logged and polling continues. Only an
								// exception outside this block, such as an interrupt during sleep,
								// ends the thread.
								ex.printStackTrace();
							}
							finally
							{
					    	    if(con != null)
					                con.disconnect();
							}
						}
						Thread.sleep(interval*1000);
					}
				}
				catch(Exception e)
				{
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
		
		if(worker != null)
		{
			if(worker.isAlive())
			{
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
