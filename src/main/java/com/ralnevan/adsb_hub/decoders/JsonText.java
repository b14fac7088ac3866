/*
 * Turns a JSON text payload of aircraft into events on airplanes supplied by the controller.
 * Process decodes the byte range as a string and walks the "ac" array. For each entry it resolves
 * the 24-bit address, falling back to a lookup by the "r" registration, and skips '~'-marked
 * addresses and ground traffic. It then adds heading, position, altitude, speed, squawk and
 * callsign events for whichever fields are present. It returns true only when the document parses
 * and the loop runs to the end.
 */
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

	// Airplane controller interface
	private IAirplaneController airplaneController;

	public JsonText(IAirplaneController airplaneController) {
		this.airplaneController = airplaneController;
		if(System.getProperty("logfile.name") != null) {
			try {
				log = Logger.getLogger("JsonText");
			} catch (Exception ex) {
				System.out.println("Logger exception: " + ex.getMessage());
			}			
		} else System.out.println("[JsonText] Logger disabled, try -Dlogfile.name=adsb_hub.log to activate");
	}

	public boolean Process(byte[] data, int offset, int length, String logPrefix, String color) { 
		boolean result = false;
		// The string is built with the platform default charset from exactly
		// offset..offset+length, so the range must hold one complete JSON object.
		String text = new String(data, offset, length);
		try {
			JSONObject obj = new JSONObject(text);
			JSONArray arr = obj.getJSONArray("ac");
			for(int i = 0; i < arr.length(); i++)
			{
				JSONObject aircraft = arr.getJSONObject(i);
				String icao24 = aircraft.getString("hex");
				// A missing or short hex is replaced first by the controller's lookup on the
				// registration, then by the fixed address "123456", so the address passed on has
				// at least six characters.
				if(icao24 == null || icao24.length() < 6 ) {
					String reg = aircraft.optString("r", null);
					if(reg != null && reg.length() > 0) icao24 = airplaneController.getIcao24ByTail(reg);
					if(icao24 == null || icao24.length() < 6 ) icao24 = "123456";
				}
				else if(icao24.startsWith("~")) continue; // skip addresses marked with '~'

				try {
					// Only the literal text "ground" skips the entry; any failure reading alt_baro
					// as text is swallowed and the aircraft is kept.
					boolean ground = (!aircraft.isNull("alt_baro") && aircraft.getString("alt_baro").equals("ground"));
					if(ground) continue; // skip ground planes
				} catch(Exception ex) {}
				// step 1 - get airplane object
				// if any MLAT data, highlight marker
				boolean isMlat = !aircraft.isNull("mlat") && aircraft.getJSONArray("mlat").length() > 0;
				// The caller's color is used only when the mlat array is non-empty; otherwise null
				// is passed.
				String hlColor = isMlat ? color : null;
				// The address is read as base 16, so "123456" becomes 1193046; when the controller
				// returns null, every event step below is skipped.
				Airplane a = airplaneController.getAirplane(Integer.parseInt(icao24, 16), 0x63, true, false, hlColor);
				if(a != null)
				{
					// step 2 - add any track data
					if(!aircraft.isNull("track"))
					{
						try {								
							double heading = aircraft.getDouble("track");
							HeadingEvent hevent = new HeadingEvent();
							hevent.heading = heading;
							hevent.isValid = true;
							a.addEvent(hevent, 0x63, logPrefix, null);
						} catch(Exception ex) {}
					}
					// step 3 - add any geo data
					if(!aircraft.isNull("lat") && !aircraft.isNull("lon") && !aircraft.isNull("alt_baro"))
					{
						try {		
							// A missing track, gs or baro_rate becomes 0, and the timestamp is the
							// document-level "now" shared by every aircraft; any read failure
							// drops only this position event.
							GeoEvent gevent = new GeoEvent(aircraft.getDouble("lat"), aircraft.getDouble("lon"), 
								aircraft.getInt("alt_baro"), 
								aircraft.isNull("track") ? 0 : (int)aircraft.getDouble("track"), 
								aircraft.isNull("gs") ? 0 : (int)aircraft.getDouble("gs"),
								aircraft.isNull("baro_rate") ? 0 : aircraft.getInt("baro_rate"),
								obj.getLong("now"));
							a.addEvent(gevent, 0x63, logPrefix, null);
						} catch(Exception ex) {}
					}
					// step 4 - add any altitude data
					if(!aircraft.isNull("alt_baro"))
					{
						try {
							AltitudeEvent aevent = new AltitudeEvent();
							aevent.altitude = aircraft.getInt("alt_baro");
							a.addEvent(aevent, 0x63, logPrefix, null);
						} catch(Exception ex) {}
					}
					// step 5 - add any speed data
					if(!aircraft.isNull("gs"))
					{
						try {
							SpeedEvent sevent = new SpeedEvent();
							sevent.horizontal = aircraft.getDouble("gs");
							if(!aircraft.isNull("baro_rate"))
							{
								sevent.isVerticalValid = true;
								sevent.vertical = aircraft.getInt("baro_rate");
							}
							a.addEvent(sevent, 0x63, logPrefix, null);
						} catch(Exception ex) {}
					}
					// step 6 - add squawk
					if(!aircraft.isNull("squawk"))
					{
						// Squawk and callsign reads are not wrapped locally, so an exception here
						// reaches the outer catch and stops the remaining aircraft.
						String squawk = aircraft.getString("squawk");
						if(squawk.length() == 4)
						{
							IdentityEvent ievent = new IdentityEvent();
							// Parsed as decimal digits, so "0421" is stored as 421.
							ievent.squawk = Integer.parseInt(squawk);
							a.addEvent(ievent, 0x63, logPrefix, null);
						}
					}
					// step 7 - add flight
					if(!aircraft.isNull("flight"))
					{
						String call = aircraft.getString("flight");
						if(call != null && call.trim().length() > 0)
						{
							FlightEvent fevent = new FlightEvent();
							fevent.number = call.trim();
							a.addEvent(fevent, 0x63, logPrefix, null);
						}
					}
				}
			}
			// The count is the array length, including entries skipped above.
			System.out.println(String.format("JsonText %d aircrafts", arr.length()));
			result = true;
		} catch(Exception ex) { System.out.println(ex.getLocalizedMessage()); }
		return result;
	}
}
