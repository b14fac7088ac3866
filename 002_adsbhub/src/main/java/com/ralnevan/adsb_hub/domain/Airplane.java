package com.ralnevan.adsb_hub.domain;

import com.ralnevan.adsb_hub.interfaces.IGeoEventHandler;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Per-aircraft state built from decoded ADS-B events. It holds the latest value of each field, the
 * last event of each class for deduplication, and the recorded track.
 */
public class Airplane {
	
	private int icao;
	private String flightNumber;
	private int altitude;
	private AltitudeEvent.UNITS altitudeUnit;
	private int speed;
	private int verticalSpeed;
	private int heading;
	private double latitude;
	private double longitude;
	private int squawk;
	
	private long lastTouch = 0;
	private long lastEventTimestamp = 0;
	
	private PositionEvent oddPositionEvent;
	private PositionEvent evenPositionEvent;
	
	private String color;
	
	private ArrayList<ADSBEvent> eventList;
	private Map<Class<? extends ADSBEvent>, ADSBEvent> lastEventMap;
	
	private boolean recordAllEvents = false;
	
	/**
	 * CPR latitude zone sizes: 360/60 = 6° for even frames, 360/59 ≈ 6.1° for odd frames.
	 */
	private static double AirDlat0 = 6.0; 
	private static double AirDlat1 = 360.0 / 59;

	private DateTimeFormatter dtFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	
	public String tag = "";
	
	public Airplane(int InputIcao, String InputColor, boolean InputRecordAllEvents) {
		icao = InputIcao;
		flightNumber = "";
		altitude = 0;
		altitudeUnit = AltitudeEvent.UNITS.UNIT_FEET;
		speed = 0;
		verticalSpeed = 0;
		heading = 0;
		latitude = 0;
		longitude = 0;
		oddPositionEvent = null;
		evenPositionEvent = null;
		squawk = 0;
		
		color = InputColor;
		recordAllEvents = InputRecordAllEvents;
		eventList = new ArrayList<ADSBEvent>();
		lastEventMap = new HashMap<Class<? extends ADSBEvent>, ADSBEvent>();
		lastTouch = System.currentTimeMillis();
	}
	
	public void Touch() {
		lastTouch = System.currentTimeMillis();
	}
	
	public int getIcao() { return icao; }
	
	public String getFlightNumber() { return flightNumber; }
	
	public int getAltitude() { return altitude; }
	
	public AltitudeEvent.UNITS getAltitudeUnit() { return altitudeUnit; }
	
	public int getSpeed() { return speed; }
	
	public int getVerticalSpeed() { return verticalSpeed; }
	
	public int getHeading() { return heading; }
	
	public double getLatitude() { return latitude; }
	
	public double getLongitude() { return longitude; }
	
	public int getSquawk() { return squawk; }
	
	public boolean hasColor() {
		return (color != null) && (color.length() > 0);
	}
	
	public void setColor(String InputColor) { 
		color = InputColor; 
	}
	
	public ArrayList<ADSBEvent> getEvents() { 
		return eventList; 
	}
	
	public String getCurrentLocalDateTimeStamp() {
	    return LocalDateTime.now().format(dtFormatter);
	}

	/**
	 * Updates fields from one event, then records it. Always returns true; listeners run only when
	 * the private overload accepts a new fix. Events with an empty toString are not printed.
	 */
	public boolean addEvent(ADSBEvent InputEvent, int InputDF, String InputTag, ArrayList<IGeoEventHandler> InputHandlerList) { 
		boolean result = true;
		String m = InputEvent.toString();
		if((m != null) && (m.length() > 0)) {
			System.out.println(String.format("%s %s [%d] %s", getCurrentLocalDateTimeStamp(), InputTag, InputDF, m));
		}

		boolean validEvent = true;
		if (InputEvent instanceof AltitudeEvent) {
			AltitudeEvent ae = (AltitudeEvent)InputEvent;
			altitude = ae.altitude;
			altitudeUnit = ae.unit;
		} else if (InputEvent instanceof FlightEvent) {
			FlightEvent fe = (FlightEvent)InputEvent;
			flightNumber = fe.number;
		} else if (InputEvent instanceof SpeedEvent) {
			SpeedEvent se = (SpeedEvent)InputEvent;
			// Speeds are floored, so 250.9 becomes 250 and -0.5 becomes -1.
			speed = (int)Math.floor(se.horizontal);
			verticalSpeed = (int)Math.floor(se.vertical);
		} else if (InputEvent instanceof HeadingEvent) {
			HeadingEvent he = (HeadingEvent)InputEvent;
			if (he.isValid) {
				heading = (int)he.heading;
			}
		} else if (InputEvent instanceof PositionEvent) {
			PositionEvent pe = (PositionEvent)InputEvent;
			// One raw CPR frame is kept per parity. A position is decoded only while both an even
			// and an odd frame are held.
			if(pe.isEven) {
				evenPositionEvent = pe;
			} else {
				oddPositionEvent = pe;
			}
			if((evenPositionEvent != null) && (oddPositionEvent != null)) {
				// Frames more than 20 s apart are not paired; each waits for a newer partner.
				if(Math.abs(evenPositionEvent.timestamp - oddPositionEvent.timestamp) < 20000) {
					GeoEvent geoEvent = createGeoEvent();
					if(geoEvent != null) {
						if (lastEventMap.containsKey(GeoEvent.class)) {
							GeoEvent previousGeoEvent = (GeoEvent)lastEventMap.get(GeoEvent.class);
							// A fix more than 20° from the previous one in latitude or longitude
							// is dropped as a bad decode.
							if(		(Math.abs(previousGeoEvent.latitude - geoEvent.latitude) > 20) || 
									(Math.abs(previousGeoEvent.longitude - geoEvent.longitude) > 20)) {
								validEvent = false;
							}
						}
						if(validEvent) {
							latitude = geoEvent.latitude;
							longitude = geoEvent.longitude;
							// The private overload returns false for a duplicate fix, so listeners
							// see only changed positions.
							if(addEvent(geoEvent, InputDF, true)) {
								if(InputHandlerList != null) {
									for (IGeoEventHandler geh : InputHandlerList) {
										geh.Process(this, geoEvent);
									}
								}
							}
						}
					}
				}
			}
		} else if (InputEvent instanceof GeoEvent) {
			GeoEvent geoEvent = (GeoEvent)InputEvent;
			if(geoEvent != null) {
				// A direct fix is rejected for a jump over 20°, a timestamp not newer than the
				// previous fix, or an unchanged position.
				if (lastEventMap.containsKey(GeoEvent.class)) {
					GeoEvent previousGeoEvent = (GeoEvent)lastEventMap.get(GeoEvent.class);
					if(		(Math.abs(previousGeoEvent.latitude - geoEvent.latitude) > 20) || 
							(Math.abs(previousGeoEvent.longitude - geoEvent.longitude) > 20)) {
						validEvent = false;
					}
					if(previousGeoEvent.timestamp >= geoEvent.timestamp) {
						validEvent = false;
					}
					if((previousGeoEvent.latitude == geoEvent.latitude) && (previousGeoEvent.longitude == geoEvent.longitude)) {
						validEvent = false;
					}
					if(validEvent) {
						// Also rejected if the bearing from the previous fix differs from the
						// reported heading by more than 90°.
						double h = getDirectionFromLocation(previousGeoEvent, geoEvent);
						// Angular difference, taking the 0/360 wrap into account
						double diff = Math.abs(heading - h) % 360;
						// Fold to the shorter arc: heading 350 and bearing 10 give 340, folded to
						// 20.
						if(diff > 180) {
							diff = 360 - diff;
						}
						if(diff > 90) {
							validEvent = false;
						}
					}
				}
				if(validEvent) {
					latitude = geoEvent.latitude;
					longitude = geoEvent.longitude;
					// A direct fix also carries altitude; decoded CPR pairs reuse the last
					// reported one.
					altitude = geoEvent.altitude;
					if(addEvent(geoEvent, InputDF, true)) {
						if(InputHandlerList != null) {
							for (IGeoEventHandler geh : InputHandlerList) {
								geh.Process(this, geoEvent);
							}
						}
					}
				}
			}
		} else if (InputEvent instanceof IdentityEvent) {
			IdentityEvent ie = (IdentityEvent)InputEvent;
			squawk = ie.squawk;
		}
		
		if(validEvent) {
			// Raw position frames are never stored; only the GeoEvent decoded from them is.
			if(!(InputEvent instanceof PositionEvent)) {
				addEvent(InputEvent, InputDF, true);
			}
		}
			
		return result; 
	}

	/**
	 * Later of the last touch and the last recorded event.
	 */
	public long getLastEventTimestamp() {
		long result = lastTouch;
		if(lastEventTimestamp > result) {
			result = lastEventTimestamp;
		}
		return result;
	}

	/**
	 * Modulo with a result in [0, b): (-3, 60) gives 57, where % alone gives -3.
	 */
	private int cprModFunction(int a, int b) {
		int res = a % b;
		if (res < 0) res += b;
		return res;
	}
	
	/**
	 * Number of CPR longitude zones at a latitude, from 59 near the equator down to 1 at 87° and
	 * above.
	 */
	private int cprNLFunction(double lat) {
		if (lat < 0)
			lat = -lat; // Table is symmetric about the equator, we use the
						// absolute lat
		if (lat < 10.47047130)
			return 59;
		if (lat < 14.82817437)
			return 58;
		if (lat < 18.18626357)
			return 57;
		if (lat < 21.02939493)
			return 56;
		if (lat < 23.54504487)
			return 55;
		if (lat < 25.82924707)
			return 54;
		if (lat < 27.93898710)
			return 53;
		if (lat < 29.91135686)
			return 52;
		if (lat < 31.77209708)
			return 51;
		if (lat < 33.53993436)
			return 50;
		if (lat < 35.22899598)
			return 49;
		if (lat < 36.85025108)
			return 48;
		if (lat < 38.41241892)
			return 47;
		if (lat < 39.92256684)
			return 46;
		if (lat < 41.38651832)
			return 45;
		if (lat < 42.80914012)
			return 44;
		if (lat < 44.19454951)
			return 43;
		if (lat < 45.54626723)
			return 42;
		if (lat < 46.86733252)
			return 41;
		if (lat < 48.16039128)
			return 40;
		if (lat < 49.42776439)
			return 39;
		if (lat < 50.67150166)
			return 38;
		if (lat < 51.89342469)
			return 37;
		if (lat < 53.09516153)
			return 36;
		if (lat < 54.27817472)
			return 35;
		if (lat < 55.44378444)
			return 34;
		if (lat < 56.59318756)
			return 33;
		if (lat < 57.72747354)
			return 32;
		if (lat < 58.84763776)
			return 31;
		if (lat < 59.95459277)
			return 30;
		if (lat < 61.04917774)
			return 29;
		if (lat < 62.13216659)
			return 28;
		if (lat < 63.20427479)
			return 27;
		if (lat < 64.26616523)
			return 26;
		if (lat < 65.31845310)
			return 25;
		if (lat < 66.36171008)
			return 24;
		if (lat < 67.39646774)
			return 23;
		if (lat < 68.42322022)
			return 22;
		if (lat < 69.44242631)
			return 21;
		if (lat < 70.45451075)
			return 20;
		if (lat < 71.45986473)
			return 19;
		if (lat < 72.45884545)
			return 18;
		if (lat < 73.45177442)
			return 17;
		if (lat < 74.43893416)
			return 16;
		if (lat < 75.42056257)
			return 15;
		if (lat < 76.39684391)
			return 14;
		if (lat < 77.36789461)
			return 13;
		if (lat < 78.33374083)
			return 12;
		if (lat < 79.29428225)
			return 11;
		if (lat < 80.24923213)
			return 10;
		if (lat < 81.19801349)
			return 9;
		if (lat < 82.13956981)
			return 8;
		if (lat < 83.07199445)
			return 7;
		if (lat < 83.99173563)
			return 6;
		if (lat < 84.89166191)
			return 5;
		if (lat < 85.75541621)
			return 4;
		if (lat < 86.53536998)
			return 3;
		if (lat < 87.00000000)
			return 2;
		else
			return 1;
	}

	/**
	 * Longitude zone count for a frame: NL minus 1 for odd frames, never below 1.
	 */
	private int cprNFunction(double lat, int isodd) {
		int nl = cprNLFunction(lat) - isodd;
		if (nl < 1) nl = 1;
		return nl;
	}

	private double cprDlonFunction(double lat, int isodd) {
		return (360.0 / cprNFunction(lat, isodd));
	}

	/**
	 * Decodes the held even/odd pair into a global position. Frame values are 17-bit fractions,
	 * hence the division by 131072 (2^17). Returns null when the pair cannot be combined.
	 */
	private GeoEvent createGeoEvent() {
		double lat0 = evenPositionEvent.latitude;
		double lat1 = oddPositionEvent.latitude;
		double lon0 = evenPositionEvent.longitude;
		double lon1 = oddPositionEvent.longitude;

		// Latitude zone index shared by both frames.
		int j = (int) Math.floor(((59 * lat0 - 60 * lat1) / 131072) + 0.5);
		double rlat0 = AirDlat0 * (cprModFunction(j, 60) + lat0 / 131072);
		double rlat1 = AirDlat1 * (cprModFunction(j, 59) + lat1 / 131072);
		double lon, lat;
		int ni, m;

		// Results fall in [0, 360); 270 and above are southern latitudes, moved into [-90, 0).
		if (rlat0 >= 270)
			rlat0 -= 360;
		if (rlat1 >= 270)
			rlat1 -= 360;

		// Frames in different longitude-zone bands cannot be combined; a fresh pair is needed.
		if (cprNLFunction(rlat0) != cprNLFunction(rlat1))
			return null;

		// The newer frame decides which latitude and longitude are reported.
		if (evenPositionEvent.timestamp > oddPositionEvent.timestamp) {
			ni = cprNFunction(rlat0, 0);
			m = (int) Math.floor((((lon0 * (cprNLFunction(rlat0) - 1)) - (lon1 * cprNLFunction(rlat0))) / 131072) + 0.5);
			lon = cprDlonFunction(rlat0, 0) * (cprModFunction(m, ni) + lon0 / 131072);
			lat = rlat0;
		} else {
			ni = cprNFunction(rlat1, 1);
			m = (int) Math.floor((((lon0 * (cprNLFunction(rlat1) - 1)) - (lon1 * cprNLFunction(rlat1))) / 131072.0) + 0.5);
			lon = cprDlonFunction(rlat1, 1) * (cprModFunction(m, ni) + lon1 / 131072);
			lat = rlat1;
		}
		// Brings longitude into (-180, 180].
		if (lon > 180)
			lon -= 360;
		
		// The fix is stamped with the decode time, not the frame time.
		return new GeoEvent(lat, lon, altitude, System.currentTimeMillis());  
	}

	/**
	 * Records an event unless it equals the last one of its class, returning false for such a
	 * duplicate. A duplicate refreshes the stored event's timestamp and raises its count: by 2 for
	 * DF 17, by 1 otherwise.
	 */
	private boolean addEvent(ADSBEvent newEvent, int df, boolean deduplicate) {
		Class<? extends ADSBEvent> classEvent = newEvent.getClass();
		if(deduplicate) {
			if (lastEventMap.containsKey(classEvent)) {
				if(lastEventMap.get(classEvent).isEqual(newEvent)) {
					lastEventMap.get(classEvent).timestamp = System.currentTimeMillis();
					if(df == 17) {
						lastEventMap.get(classEvent).occurencies += 2;
					} else {
						lastEventMap.get(classEvent).occurencies++;
					}
					return false;
				}
			}
		}
		// The lock covers the list and lastEventTimestamp together.
		synchronized (eventList) {
			// Only positions enter the list unless recordAllEvents is set.
			if(recordAllEvents || (newEvent instanceof GeoEvent)) {
				eventList.add(newEvent);
			}
			lastEventTimestamp = newEvent.timestamp;
		}
		// Stored even when not listed, so deduplication and the jump checks still see it.
		lastEventMap.put(classEvent, newEvent);
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject getJson(boolean withTrack) {
		long timestamp = System.currentTimeMillis();
		JSONObject result = new JSONObject();
		result.put("icao", String.format("%06X", icao));
		result.put("flight", flightNumber);
		result.put("altitude", altitude);
		result.put("altitudeUnit", altitudeUnit == AltitudeEvent.UNITS.UNIT_FEET ? "ft" : "m");
		result.put("speed", speed);
		result.put("verticalSpeed", verticalSpeed);
		result.put("heading", heading);
		boolean expired = false;
		if (lastEventMap.containsKey(GeoEvent.class)) {
			GeoEvent geoEvent = (GeoEvent)lastEventMap.get(GeoEvent.class);
			if((timestamp - geoEvent.timestamp) > 3*60*60*1000) {
				expired = true;
			}
		}
		result.put("latitude", expired ? 0 : latitude);
		result.put("longitude", expired ? 0 : longitude);
		long currentTimestamp = getLastEventTimestamp();
		result.put("timestamp", (long)currentTimestamp);
		result.put("events", eventList.size());
		result.put("squawk", squawk);
		if(color != null) {
			result.put("color", color);
		}
		if(withTrack) {
			JSONArray track = new JSONArray();
			for (ADSBEvent ev : eventList) {
				if(ev instanceof GeoEvent) {
					GeoEvent ge = (GeoEvent)ev;
					// A gap over 15 minutes starts a new track, so only the latest continuous
					// segment is returned. The first point is compared with the airplane's latest
					// event time.
					if((ge.timestamp - currentTimestamp) > 15*60*1000) {
						track.clear();
					}
					currentTimestamp = ge.timestamp;
					JSONObject trackPoint = new JSONObject();
					trackPoint.put("latitude", ge.latitude);
					trackPoint.put("longitude", ge.longitude);
					trackPoint.put("altitude", (double)ge.altitude);
					trackPoint.put("timestamp", (long)ge.timestamp);
					track.add(trackPoint);
				}
			}
			// Thinned by time to about 500 points: 1000 points over 5000 s give a 10 s step,
			// keeping the first point past each step plus both ends.
			if(track.size() > 500) {
				JSONArray shortTrack = new JSONArray();
				JSONObject firstItem = (JSONObject)track.get(0);
				shortTrack.add(firstItem);
				long start = (long)firstItem.get("timestamp");
				JSONObject lastItem = (JSONObject)track.get(track.size()-1);
				long finish = (long)lastItem.get("timestamp");
				
				long step = (finish - start) / 500;
				start += step;
				for(int i=1; i<track.size()-1; i++) {
					JSONObject item = (JSONObject)track.get(i);
					long l = (long)item.get("timestamp");
					if(l > start) {
						shortTrack.add(item);
						start += step;
					}
				}
				shortTrack.add(lastItem);
				result.put("track", shortTrack);
			} else {
				result.put("track", track);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public JSONObject getElasticSearchJson() {
		long timestamp = System.currentTimeMillis();
		JSONObject result = new JSONObject();
		boolean expired = false;
		result.put("icao", String.format("%06X", icao));
		result.put("flight", flightNumber);
		result.put("altitude", altitude);
		result.put("altitudeUnit", altitudeUnit == AltitudeEvent.UNITS.UNIT_FEET ? "ft" : "m");
		result.put("speed", speed);
		result.put("verticalSpeed", verticalSpeed);
		result.put("heading", heading);
		if (lastEventMap.containsKey(GeoEvent.class)) {
			GeoEvent geoEvent = (GeoEvent)lastEventMap.get(GeoEvent.class);
			if((timestamp - geoEvent.timestamp) > 15*60*1000) {
				expired = true;
			}
		}
		JSONArray loc = new JSONArray();
		loc.add(expired ? 0 : longitude);
		loc.add(expired ? 0 : latitude);
		result.put("location", loc);
		long currentTimestamp = getLastEventTimestamp();
		result.put("timestamp", (long)currentTimestamp);
		result.put("squawk", squawk);
		return result;
	}
	
	/**
	 * Squawk once seen at least limit times, with DF 17 repeats counting twice; 0 otherwise.
	 */
	private int getReliableSquawk(int limit) {
		Class<? extends ADSBEvent> classEvent = IdentityEvent.class;
		if(lastEventMap.containsKey(classEvent)) {
			IdentityEvent ie = (IdentityEvent)lastEventMap.get(classEvent);
			if(ie.occurencies >= limit) {
				return ie.squawk;
			}
		}
		return 0;
	}
	
	/**
	 * Flight number once seen at least limit times, with DF 17 repeats counting twice; empty
	 * otherwise.
	 */
	private String getReliableFlight(int limit) {
		Class<? extends ADSBEvent> classEvent = FlightEvent.class;
		if(lastEventMap.containsKey(classEvent)) {
			FlightEvent fe = (FlightEvent)lastEventMap.get(classEvent);
			if(fe.occurencies >= limit) {
				return fe.number;
			}
		}
		return "";
	}

	/**
	 * Initial great-circle bearing in degrees, clockwise from north, in [0, 360). Due east along
	 * the equator gives 90.
	 */
	private double getDirectionFromLocation(GeoEvent from, GeoEvent to) {
		double fLat = Math.toRadians(from.latitude);
		double fLng = Math.toRadians(from.longitude);
		double tLat = Math.toRadians(to.latitude);
		double tLng = Math.toRadians(to.longitude);
		double degree = Math.toDegrees(Math.atan2(Math.sin(tLng - fLng) * Math.cos(tLat), Math.cos(fLat) * Math.sin(tLat) - Math.sin(fLat) * Math.cos(tLat) * Math.cos(tLng - fLng)));
		if (degree >= 0) {
			return degree;
		} else {
			return 360 + degree;
		}
	}
}
