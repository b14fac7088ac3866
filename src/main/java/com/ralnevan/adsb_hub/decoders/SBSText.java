/*
 * Decodes comma-separated Basestation text into flight events and pushes them into the shared
 * airplane state through the controller passed to the constructor. Process splits the byte chunk
 * into lines and each line into fields. It dispatches on the first field: MLAT, MSG or ID.
 * GetAirplane turns the hex id in field 4 into the matching Airplane, and each non-empty field
 * becomes a heading, position, speed, identity or flight event added to that airplane.
 */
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
 * SBSText text decoder
 * Simply wrapper to decode text data in Mode-S/ADS-B compatible Basestation format and inject it into local state database
 *
 */
public class SBSText implements IBinaryProcessor
{	
	static Logger log  =null;
	private IAirplaneController airplaneController;
	
	/**
	 * Constructor
	 * @param controller Reference to the AirplaneController class (in order to update the state table)
	 */
	public SBSText(IAirplaneController controller)
	{
		airplaneController = controller;
		// A logger is obtained only when the logfile.name system property is set; otherwise the
		// static field stays null. Being static, it is shared by every instance.
		if(System.getProperty("logfile.name")!=null)
		{
			try
			{	
				SBSText.log = Logger.getLogger("SBSText");	
			}
			catch(Exception ex)
			{
				System.out.println("Logger exception: " + ex.getMessage());
			}
		}
		else
		{
			System.out.println("[SBSText] Logger disabled, try -Dlogfile.name=adsb_hub.log to activate");
		}
	}
	
	/**
	 * Returns null for ids starting with "~" or longer than six characters, so the caller skips
	 * the line. Otherwise the id is parsed as hex, e.g. "4CA2D6" gives 5022422. An empty or
	 * non-hex id throws NumberFormatException, which the per-line catch in Process absorbs.
	 */
	private Airplane GetAirplane(String icao24, String color)
	{
		if(icao24.startsWith("~"))
		{
			return null;
		}
		if(icao24.length()>6)
		{
			System.out.print(icao24 + "WHAT?");
			return null;
		}
		Airplane a = airplaneController.getAirplane(Integer.parseInt(icao24, 16), 99, true, false, color);
		return a;
	}

	@Override
	public boolean Process(byte[] data, int offset, int length , String logPrefix, String color)
	{
		boolean result = false;
		BufferedReader bfReader = null;
		
		// A line that fails to parse is skipped by the catch in the loop; the remaining lines of
		// this chunk are still processed.
		try
		{
			// Bytes are decoded with the platform default charset, and the regex splits on both LF
			// and CRLF line endings.
			String text = new String(data, offset, length);
			String lines[] = text.split("\\r?\\n");
			for(String line : lines)
			{
				try
				{
					// String.split drops trailing empty strings, so a line whose last fields are
					// blank yields fewer items. For example, an MSG line with nothing after the
					// callsign gives 11 items, and only the FlightEvent below is produced.
					String items[] = line.split(",");

					// MLAT lines need at least 17 fields before any event is built.
					if(items.length>16&&items[0].equals("MLAT"))//SPECIAL MESSAGE, CONTAINS POSITION IN MOST CASES
					{
						Airplane a = GetAirplane(items[4], color);
						if(a!=null)
						{
							if(items[13].length()>0)//Track
							{
								HeadingEvent hevent = new HeadingEvent();
								hevent.heading = Double.parseDouble(items[13]);
								hevent.isValid = true;
								a.addEvent(hevent,99,logPrefix,null);
							}
							// A position needs altitude, latitude and longitude. Track, speed and
							// vertical rate default to 0 when empty, and the int cast truncates,
							// e.g. "123.7" becomes 123.
							if(items[11].length()>0&&items[14].length()>0&&items[15].length()>0)//Altitude, Lat and Lon
							{
								GeoEvent gevent = new GeoEvent(Double.parseDouble(items[14]), Double.parseDouble(items[15]), Integer.parseInt(items[11]), 
													items[13].length()>0 ? (int)Double.parseDouble(items[13]) : 0,
													items[12].length()>0 ? (int)Double.parseDouble(items[12]) : 0,
													items[16].length()>0 ? (int)Double.parseDouble(items[16]) : 0,
													System.currentTimeMillis());
								a.addEvent(gevent,99,logPrefix,null);
							}
							// Vertical speed is marked valid only when field 16 is present;
							// otherwise just the horizontal value from field 12 is set.
							if(items[12].length()>0)
							{
								SpeedEvent sevent = new SpeedEvent();
								sevent.horizontal = Double.parseDouble(items[12]);
								if(items[16].length()>0)
								{
									sevent.isVerticalValid = true;
									sevent.vertical = Double.parseDouble(items[16]);
								}
								a.addEvent(sevent,99,logPrefix,null);
							}
							// Field 17 needs an 18th item, and the squawk is parsed as a decimal
							// integer, so "7500" is stored as 7500.
							if(items.length>17&&items[17].length()>0)//Squawk ident
							{
								IdentityEvent ievent = new IdentityEvent();
								ievent.squawk = Integer.parseInt(items[17]);
								a.addEvent(ievent, 99,logPrefix,null);
							}
						}
					}
					else if(items.length>10&&items[0].equals("MSG"))//SOME BASESTATION MESSAGE
					{
						Airplane a = GetAirplane(items[4], color);
						if(a!=null)
						{
							if(items[10].length()>0)//Callsign/Flight number
							{
								FlightEvent fevent = new FlightEvent();
								fevent.number = items[10];
								a.addEvent(fevent,99,logPrefix,null);
							}
							if(items.length>16)//SKIP MESSAGES WITH SHORT FIX
							{
								if(items[13].length()>0)//Track
								{
									HeadingEvent hevent = new HeadingEvent();
									hevent.heading = Double.parseDouble(items[13]);
									hevent.isValid = true;
									a.addEvent(hevent,99,logPrefix,null);
								}
								if(items[11].length()>0&&items[14].length()>0&&items[15].length()>0)//Altitude, Lat and Lon
								{
									GeoEvent gevent = new GeoEvent(Double.parseDouble(items[14]), Double.parseDouble(items[15]), Integer.parseInt(items[11]), 
														items[13].length()>0 ? (int)Double.parseDouble(items[13]) : 0,
														items[12].length()>0 ? (int)Double.parseDouble(items[12]) : 0,
														items[16].length()>0 ? (int)Double.parseDouble(items[16]) : 0, 
														System.currentTimeMillis());
									a.addEvent(gevent,99,logPrefix,null);
								}
								if(items[12].length()>0)
								{
									SpeedEvent sevent = new SpeedEvent();
									sevent.horizontal = Double.parseDouble(items[12]);
									if(items[16].length()>0)
									{
										sevent.isVerticalValid = true;
										sevent.vertical = Double.parseDouble(items[16]);
									}
									a.addEvent(sevent,99,logPrefix,null);
								}
								if(items.length>17&&items[17].length()>0)//Squawk ident
								{
									IdentityEvent ievent = new IdentityEvent();
									ievent.squawk = Integer.parseInt(items[17]);
									a.addEvent(ievent, 99,logPrefix,null);
								}
							}
						}
					}
					else if(items.length>10&&items[0].equals("ID"))//CALLSIGN
					{
						Airplane a = GetAirplane(items[4], color);
						if(a!=null)
						{
							if(items[10].length()>0)//Callsign/Flight number
							{
								FlightEvent fevent = new FlightEvent();
								fevent.number = items[10];							
								a.addEvent(fevent,99,logPrefix,null);
							}
						}
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			// Set once every line has been attempted, even if some lines threw. The result stays
			// false only when building or splitting the text fails.
			result = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if(bfReader!=null)
				{
					bfReader.close();
				}
			}
			catch(Exception ex){};
		}
		return result;
	}
	/**
	 * Subtypes 0 to 5 map to a status text; any other value yields an empty string.
	 */
	private String GetFlightStatus(int subtype)
	{
		String result ="";
		switch(subtype)
		{
		case 0:
			result="Airborne";
			break;
		case 1:
			result="On the grond";
			break;
		case 2:
			result="ALERT Airborne";
			break;
		case 3:
			result="ALERT On the ground";
			break;
		case 4:
			result="ALERT Special position ID";
			break;
		case 5:
			result="Special position ID";
			break;
		}
		return result;
	}
	/**
	 * Builds a label from the downlink format and subtype, e.g. df 20 with subtype 2 gives
	 * "Altitude Request ALERT Airborne". An unlisted df returns "?".
	 */
	private String GetNameByDF(int df , int subtype)
	{
		String name = "?";
		switch(df)
		{
		case 0:
			name = "Short Air Surveillance";
			break;
		case 4:
		case 20:
			name = "Altitude " + (df==4 ? "Reply " : "Request ") + GetFlightStatus(subtype);
			break;
		case 5:
		case 21:
			name = "Identity " + (df==5 ? "Reply " : "Request ") + GetFlightStatus(subtype);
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
