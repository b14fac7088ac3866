package com.ralnevan.adsb_hub.decoders;

import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.domain.FlightEvent;
import com.ralnevan.adsb_hub.domain.GeoEvent;
import com.ralnevan.adsb_hub.domain.HeadingEvent;
import com.ralnevan.adsb_hub.domain.IdentityEvent;
import com.ralnevan.adsb_hub.domain.SpeedEvent;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;

import java.io.BufferedReader;

import org.apache.log4j.Logger;

/**
 * Reads comma-separated text lines by the tag in field 0 (MLAT, MSG or ID). It passes events to
 * the airplane found by the hex address in field 4.
 */
public class SBSText implements IBinaryProcessor {
	/**
	 * Static, so all instances share it. It stays null unless logfile.name is set.
	 */
	static Logger log = null;

	public SBSText(IAirplaneController airplaneController) {
		this.airplaneController = airplaneController;
		if (System.getProperty("logfile.name") != null) {
			try {
				log = Logger.getLogger("SBSText");
			} catch (Exception ex) {
				System.out.println("Logger exception: " + ex.getMessage());
			}
		} else {
			System.out.println("[SBSText] Logger disabled, try -Dlogfile.name=adsb_hub.log to activate");
		}
	}

	private IAirplaneController airplaneController;

	/**
	 * Returns the airplane for a hex ICAO24 address, or null for
	 * non-ICAO (~) or overlong addresses.
	 */
	private Airplane GetAirplane(String icao24, String color) {
		if (icao24.startsWith("~")) {
			return null;
		}

		// At most six hex digits, so the value always fits an int: FFFFFF is 16777215.
		if (icao24.length() > 6) {
			System.out.print(icao24 + "WHAT?");
			return null;
		}

		// An empty or non-hex address throws NumberFormatException, which stops parsing of the
		// whole buffer in Process.
		Airplane a = airplaneController.getAirplane(Integer.parseInt(icao24, 16), 99, true, false, color);
		
		return a;
	}
	
	@Override
	public boolean Process(byte[] data, int offset, int length, String logPrefix, String color) {
		boolean result = false;

		BufferedReader bfReader = null;

		try {
			// A line split across two calls is not joined again; each part is parsed on its own.
			String text = new String(data, offset, length );
			String[] lines=text.split("\\r?\\n");
			
			for (String line : lines) {
				// split drops trailing empty fields, so a line ending in empty fields can fall
				// below the length checks and be skipped.
				String[] items= line.split(",");
				// Fields up to 16 are read without further checks, hence more than 16 fields;
				// field 17 is optional.
				if (items.length > 16 && items[0].equals("MLAT")) {
					Airplane a = GetAirplane(items[4], color);
					if (a != null) {
						if (items[13].length() > 0) {
							HeadingEvent hevent = new HeadingEvent();
							hevent.heading = Double.parseDouble(items[13]);
							hevent.isValid = true;
							a.addEvent(hevent, 99, logPrefix, null);
						}
						
						if (items[11].length() > 0 && items[14].length() > 0 && items[15].length() > 0) {
							// Built only when fields 11, 14 and 15 are all present, and stamped
							// with local receive time.
							GeoEvent gevent = new GeoEvent(
									Double.parseDouble(items[14]),
									Double.parseDouble(items[15]),
									Integer.parseInt(items[11]),
									System.currentTimeMillis());
							
							a.addEvent(gevent, 99, logPrefix, null);
						}
						
						if (items[12].length() > 0) {
							SpeedEvent sevent =  new SpeedEvent();
							sevent.horizontal = Double.parseDouble(items[12]);
							if (items[16].length() > 0) {
								sevent.isVerticalValid = true;
								sevent.vertical = Double.parseDouble(items[16]);
							}
							a.addEvent(sevent, 99, logPrefix, null);
						}
						
						if (items.length > 17 && items[17].length() > 0) {
							IdentityEvent ievent = new IdentityEvent();
							// Parsed as decimal, so "7700" becomes the int 7700.
							ievent.squawk = Integer.parseInt(items[17]);
							a.addEvent(ievent, 99, logPrefix, null);
						}
					}
				} else if (items.length > 10 && items[0].equals("MSG")) {
					Airplane a = GetAirplane(items[4], color);
					if (a != null) {
						if (items[10].length() > 0) {
							FlightEvent fevent = new FlightEvent();
							fevent.number = items[10];
							a.addEvent(fevent, 99, logPrefix, null);
						}
						
						if (items.length > 16) {
							if (items[13].length() > 0) {
								HeadingEvent hevent = new HeadingEvent();
								hevent.heading = Double.parseDouble(items[13]);
								hevent.isValid = true;
								a.addEvent(hevent, 99, logPrefix, null);
							}
							
							if (items[11].length() > 0 && items[14].length() > 0 && items[15].length() > 0) {
								GeoEvent gevent = new GeoEvent(
										Double.parseDouble(items[14]),
										Double.parseDouble(items[15]),
										Integer.parseInt(items[11]),
										System.currentTimeMillis());
								
								a.addEvent(gevent, 99, logPrefix, null);
							}
							
							if (items[12].length() > 0) {
								SpeedEvent sevent =  new SpeedEvent();
								sevent.horizontal = Double.parseDouble(items[12]);
								if (items[16].length() > 0) {
									sevent.isVerticalValid = true;
									sevent.vertical = Double.parseDouble(items[16]);
								}
								a.addEvent(sevent, 99, logPrefix, null);
							}
							
							if (items.length > 17 && items[17].length() > 0) {
								IdentityEvent ievent = new IdentityEvent();
								ievent.squawk = Integer.parseInt(items[17]);
								a.addEvent(ievent, 99, logPrefix, null);
							}
						}
					}
				} else if (items.length > 10 && items[0].equals("ID")) {
					Airplane a = GetAirplane(items[4], color);
					if (a != null) {
						if (items[10].length() > 0) {
							FlightEvent fevent = new FlightEvent();
							fevent.number = items[10];
							a.addEvent(fevent, 99, logPrefix, null);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (bfReader != null) {
					bfReader.close();
				}
			} catch (Exception ex) {
			}
		}

		return result;
	}
	
	/**
	 * Subtypes outside 0 to 5 give an empty string.
	 */
	private String GetFlightStatus(int subtype) {
		String result = "";
		
		switch (subtype) {
		case 0:
			result = "Airborne";
			break;
		case 1:
			result = "On the grond";
			break;
		case 2:
			result = "ALERT Airborne";
			break;
		case 3:
			result = "ALERT On the ground";
			break;
		case 4:
			result = "ALERT Special position ID";
			break;
		case 5:
			result = "Special position ID";
			break;
		}
		
		return result;
	}

	/**
	 * Unlisted df values give "?". 4/20 and 5/21 share a branch and differ only in Reply or
	 * Request.
	 */
	private String GetNameByDF(int df, int subtype) {
		String name = "?";
		
		switch (df) {
		case 0:
			name = "Short Air Surveillance";
			break;
		case 4:
		case 20:
			name = "Altitude " + (df == 4 ? "Reply " : "Request ") + GetFlightStatus(subtype);
			break;
		case 5:
		case 21:
			name = "Identity " + (df == 5 ? "Reply " : "Request ") + GetFlightStatus(subtype);
			break;
		case 11:
			name = "All Call Reply";
			break;
		case 16:
			name = "Long Air Surveillance";
			break;
		case 17:
			name = "ADS-B message";
			break;
		case 19:
			name = "Military message";
			break;
		case 24:
			name = "Comm-C ELM";
			break;
		}
		
		return name;		
	}

}
