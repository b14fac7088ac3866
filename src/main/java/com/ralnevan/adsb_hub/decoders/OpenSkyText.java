/*
 * Turns a JSON "states" list, where each aircraft is a positional array, into events on airplanes
 * from the controller. Process keeps entries whose index 8 flag is null or false. For each field
 * present it adds heading, position, altitude, speed, squawk and callsign events, converting
 * metres to feet, m/s to knots and m/s to ft/min on the way. It returns true only when the
 * document parses and every entry is walked without an uncaught exception.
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

public class OpenSkyText implements IBinaryProcessor {
	static Logger log = null;

	// Airplane controller interface
	private IAirplaneController airplaneController;

	public OpenSkyText(IAirplaneController airplaneController) {
		this.airplaneController = airplaneController;
		if(System.getProperty("logfile.name") != null) {
			try {
				log = Logger.getLogger("OpenSkyText");
			} catch (Exception ex) {
				System.out.println("Logger exception: " + ex.getMessage());
			}			
		} else System.out.println("[OpenSkyText] Logger disabled, try -Dlogfile.name=adsb_hub.log to activate");
	}

	public boolean Process(byte[] data, int offset, int length, String logPrefix, String color) { 
		boolean result = false;
		String text = new String(data, offset, length);
		try {
			JSONObject obj = new JSONObject(text);
			JSONArray arr = obj.getJSONArray("states");
			for(int i = 0; i < arr.length(); i++)
			{
				JSONArray aircraft = arr.getJSONArray(i);
				// The address has no length check or fallback here, so a value that is not hex
				// throws to the outer catch and ends the whole batch.
				String icao24 = aircraft.getString(0).toUpperCase();
				// skip ground airplanes
				if(aircraft.isNull(8) || aircraft.getBoolean(8) == false) {
					// step 1 - get airplane object
					// if any MLAT data, highlight marker
					boolean isMlat = !aircraft.isNull(16) && aircraft.getInt(16) == 2;
					// A highlight color is passed only when index 16 equals 2; otherwise null.
					String hlColor = isMlat ? color : null;
					Airplane a = airplaneController.getAirplane(Integer.parseInt(icao24, 16), 0x63, true, false, hlColor);
					if(a != null)
					{
						// step 2 - add any track data - index 10
						if(!aircraft.isNull(10))
						{
							try {								
								double heading = aircraft.getDouble(10);
								HeadingEvent hevent = new HeadingEvent();
								hevent.heading = heading;
								hevent.isValid = true;
								a.addEvent(hevent, 0x63, logPrefix, null);
							} catch(Exception ex) {}
						}
						// step 3 - add any geo data - index 5, 6, 7
						if(!aircraft.isNull(5) && !aircraft.isNull(6) && !aircraft.isNull(7))
						{
							try {
								// Altitude is read as whole metres and scaled to feet: 1000 m
								// gives 3280.84, rounded to 3281.
								Integer alt = (int)Math.round(aircraft.getInt(7) * 3.28084);
								// Index 6 is passed first as latitude and index 5 second as
								// longitude. Speed at index 9 becomes knots, so 250 m/s gives 485
								// after the int cast. Index 3 holds seconds, multiplied by 1000
								// for milliseconds.
								GeoEvent gevent = new GeoEvent(aircraft.getDouble(6), aircraft.getDouble(5), alt, 
									aircraft.isNull(10) ? 0 : (int)aircraft.getDouble(10),  // index 10
									aircraft.isNull(9) ? 0 : (int)(aircraft.getDouble(9) * 1.94384), // index 9
									aircraft.isNull(11) ? 0 : (int)(aircraft.getDouble(11) * 196.85), // index 11
									aircraft.getLong(3) * 1000);
								a.addEvent(gevent, 0x63, logPrefix, null);
							} catch(Exception ex) {}
						}
						// step 4 - add any altitude data - index 7
						if(!aircraft.isNull(7))
						{
							try {
								AltitudeEvent aevent = new AltitudeEvent();
								aevent.altitude = (int)Math.round(aircraft.getInt(7)* 3.28084);
								a.addEvent(aevent, 0x63, logPrefix, null);
							} catch(Exception ex) {}
						}
						// step 5 - add any speed data - index 9, 11
						if(!aircraft.isNull(9))
						{
							try {
								SpeedEvent sevent = new SpeedEvent();
								// Same knot factor as the position event, but kept as a double
								// rather than truncated.
								sevent.horizontal = aircraft.getDouble(9) * 1.94384;
								if(!aircraft.isNull(11))
								{
									sevent.isVerticalValid = true;
									// m/s to ft/min, so 2.7 m/s gives 531.5 ft/min.
									sevent.vertical = aircraft.getDouble(11) * 196.85;
								}
								a.addEvent(sevent, 0x63, logPrefix, null);
							} catch(Exception ex) {}
						}
						// step 6 - add squawk - index 14
						if(!aircraft.isNull(14))
						{
							// As in the other branches, a non-numeric four-character squawk throws
							// past this entry to the outer catch.
							String squawk = aircraft.getString(14);
							if(squawk.length() == 4)
							{
								IdentityEvent ievent = new IdentityEvent();
								ievent.squawk = Integer.parseInt(squawk);
								a.addEvent(ievent, 0x63, logPrefix, null);
							}
						}
						// step 7 - add flight
						if(!aircraft.isNull(1))
						{
							String call = aircraft.getString(1); // index 1
							if(call != null && call.trim().length() > 0)
							{
								FlightEvent fevent = new FlightEvent();
								fevent.number = call.trim();
								a.addEvent(fevent, 0x63, logPrefix, null);
							}
						}
					}
				}
			}
			// Counts every entry in states, including ground ones skipped above.
			System.out.println(String.format("OpenSkyText %d aircrafts", arr.length()));
			result = true;
		} catch(Exception ex) { System.out.println(ex.getLocalizedMessage()); }
		return result;
	}
}
