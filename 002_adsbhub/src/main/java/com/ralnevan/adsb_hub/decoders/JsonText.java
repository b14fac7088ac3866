package com.ralnevan.adsb_hub.decoders;

import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.AltitudeEvent;
import com.ralnevan.adsb_hub.domain.FlightEvent;
import com.ralnevan.adsb_hub.domain.GeoEvent;
import com.ralnevan.adsb_hub.domain.HeadingEvent;
import com.ralnevan.adsb_hub.domain.IdentityEvent;
import com.ralnevan.adsb_hub.domain.SpeedEvent;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonText implements IBinaryProcessor {

	static Logger log = null;
	private IAirplaneController airplaneController;
	public JsonText(IAirplaneController airplaneController) {
		this.airplaneController = airplaneController;
		if (System.getProperty("logfile.name") != null) {
			try {   
				log = Logger.getLogger(JsonText.class.getSimpleName());
			}
			catch(Exception ex)
			{
				System.out.println("Logger exception: " + ex.getMessage());
			}
	
		} else {
			System.out.println("[JsonText] Logger disabled, try -Dlogfile.name=adsb_hub.log to activate");
		}
	}

	@Override
	public boolean Process(byte[] data, int offset, int length, String logPrefix, String color) {
		boolean result = false;
		// Decodes the bytes with the platform default charset.
		String text = new String(data, offset, length);
		try {
			JSONObject obj = new JSONObject(text);
			JSONArray arr = obj.getJSONArray("ac");
			for(int i = 0; i < arr.length(); i++)
			{
				JSONObject aircraft = arr.getJSONObject(i);
				String icao24 = aircraft.getString("icao");
				// A short or empty icao falls back to a registration lookup, then to "123456". A
				// missing "icao" or "reg" key throws and abandons the whole buffer.
				if (icao24 == null || icao24.length() < 6) {
					String reg =  aircraft.getString("reg");
					if (reg != null && reg.length() > 0) icao24 = airplaneController.getIcao24ByTail(reg); 
					if (icao24 == null || icao24.length() < 6) icao24 = "123456"; 
				}
				// Aircraft whose gnd is "1" are skipped.
				if (aircraft.isNull("gnd") || !"1".equals(aircraft.getString("gnd"))) // Do not process ground aircrafts
				{
					boolean isMlat = (aircraft.isNull("mlat") ? false : "1".equals(aircraft.getString("mlat")));
					// The hex address becomes the key. Only MLAT positions pass the color.
					Airplane airplane = airplaneController.getAirplane(Integer.parseInt(icao24, 16), 99, true, false, isMlat ? color : null);
					if (airplane != null) {
						// Each field has its own try, so a bad value drops only that event.
						if (!aircraft.isNull("trak")) {
							try {
								double heading = aircraft.getDouble("trak");
								
								HeadingEvent hevent = new HeadingEvent();
								hevent.heading = heading;
								hevent.isValid = true;
								airplane.addEvent(hevent, 99, logPrefix, null);
							}
							catch (Exception ex) {}
						}
						if (!aircraft.isNull("lat") && !aircraft.isNull("lon") && !aircraft.isNull("alt")) {
							try {
								// Also needs "postime". Without it the position event is skipped.
								GeoEvent gevent = new GeoEvent(aircraft.getDouble("lat"), aircraft.getDouble("lon"), aircraft.getInt("alt"), aircraft.getLong("postime"));
								airplane.addEvent(gevent, 99, logPrefix, null);
							}
							catch (Exception ex) {}
						}
						if (!aircraft.isNull("alt")) {
							try {
								AltitudeEvent aevent = new AltitudeEvent();
								aevent.altitude = aircraft.getInt("alt");
								airplane.addEvent(aevent, 99, logPrefix, null);
							}
							catch (Exception ex) {}
						}
						
						if (!aircraft.isNull("spd")) {
							try {
								SpeedEvent sevent = new SpeedEvent();
								sevent.horizontal = aircraft.getDouble("spd");
								if (!aircraft.isNull("vsi")) {
									sevent.isVerticalValid = true;
									sevent.vertical = aircraft.getInt("vsi");
								}
								airplane.addEvent(sevent, 99, logPrefix, null);
							}
							catch (Exception ex) {}
						}
						// Not guarded. A non-numeric four-character squawk throws, ends the loop
						// and returns false, while events already added are kept.
						if (!aircraft.isNull("sqk")) {
							String squawk = aircraft.getString("sqk");
							if (squawk.length() == 4) {
								IdentityEvent ievent = new IdentityEvent();
								ievent.squawk = Integer.parseInt(squawk);
								airplane.addEvent(ievent, 99, logPrefix, null);
							}
						}
						if (!aircraft.isNull("call")) {
							String call = aircraft.getString("call");
							if (call != null && call.trim().length() > 0) {
								FlightEvent fevent = new FlightEvent();
								fevent.number = call;
								airplane.addEvent(fevent, 99, logPrefix, null);
							}
						}
					}
				}
			}
			System.out.println(String.format("JsonText %d aircrafts", arr.length()));
			// True only when every aircraft was read without an uncaught error.
			result = true;
		} catch(Exception ex) {
			System.out.println(ex.getLocalizedMessage());
		}
		return result;
	}
}
