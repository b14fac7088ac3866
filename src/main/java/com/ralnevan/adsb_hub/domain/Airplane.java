/*
 * Keeps the live state of one aircraft, identified by its icao address, and folds decoded ADS-B
 * events into it. The public addEvent logs each event and updates the matching field. It pairs
 * even and odd CPR positions into a global fix through createGeoEvent, screens each fix against
 * the previous one, and passes accepted fixes to the supplied handlers. The private addEvent
 * deduplicates by event class through lastEventMap and appends to eventList under the list's
 * monitor, the same lock getJson holds while walking the track. getJson and getElasticSearchJson
 * turn the current state and the latest surveillance reports into JSON objects.
 */
package com.ralnevan.adsb_hub.domain;

import com.ralnevan.adsb_hub.interfaces.IGeoEventHandler;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Airplane {
	
	/**
	 * Latitude zone sizes for CPR decoding: even frames split 360 degrees into 60 zones (6 degrees
	 * each) and odd frames into 59 (about 6.1017 degrees).
	 */
	private static double AirDlat0 = 360.0 / 60.0;
	private static double AirDlat1 = 360.0 / 59.0;
	
	private int icao; //icao address
	private String flightNumber; //flight number
	private int altitude; //last known altitude
	private AltitudeEvent.UNITS altitudeUnit;
	private int speed; //last known speed
	private int verticalSpeed; //last known vertical speed
	private int heading; //last known heading

	private double latitude; //last known latitude
	private double longitude; //last known longitude
	private int squawk; //last known squawk
	private String color; //color for info on the map
	
	/**
	 * Latest even and latest odd raw CPR position. Each is replaced only by the next frame of the
	 * same parity and never cleared, so a new frame can pair with an older one, subject to the
	 * 20-second check in addEvent.
	 */
	private PositionEvent oddPositionEvent;
	private PositionEvent evenPositionEvent;
	
	private ArrayList<ADSBEvent> eventList; //list of logged events
	/**
	 * Holds at most one event per concrete event class: the last one accepted. It drives
	 * deduplication, the plausibility checks on fixes, coordinate expiry and the surveillance
	 * fields in the JSON output.
	 */
	private Map<Class<? extends ADSBEvent>, ADSBEvent> lastEventMap; //map of last events
	
	/**
	 * Wall-clock milliseconds, set at construction and by Touch; getLastEventTimestamp reports the
	 * later of this and lastEventTimestamp.
	 */
	private long lastTouch = 0; //last data touch timestamp
	private long lastEventTimestamp = 0; //timestamp from the last event
	/**
	 * When false, eventList keeps only GeoEvent fixes, which is all getJson needs to build the
	 * track.
	 */
	private boolean recordAllEvents = false; //indicates what events to record in the event list
	
	private DateTimeFormatter dtFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	
	public String tag = "";

	
	/**
	 * Every value starts at zero or empty, with feet as the altitude unit, until events arrive.
	 */
	public Airplane(int icao, String color, boolean recordAllEvents) {

		//values
		this.icao = icao;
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
		this.color = color;
		this.recordAllEvents = recordAllEvents;
		
		eventList = new ArrayList<ADSBEvent>();
		lastEventMap = new HashMap<>();
		
		lastTouch = System.currentTimeMillis();
	}
	
	// updates the last touch timestamp
	public void Touch() {
		lastTouch = System.currentTimeMillis();
	}
	
	public int getIcao() {
		return icao;
	}
	
	public String getFlightNumber() {
		return flightNumber;
	}

	public int getAltitude() {
		return altitude;
	}

	public AltitudeEvent.UNITS getAltitudeUnit() { return altitudeUnit; }

	public int getSpeed() {
		return speed;
	}
	
	public int getVerticalSpeed() {
		return verticalSpeed;
	}

	public int getHeading() { return heading; }
	
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getSquawk() {
		return squawk;
	}
	
	public boolean hasColor() {
		return (color != null && color.length() > 0);
	}
	
	public void setColor(String color) {
		this.color = color;
	}
	
	/**
	 * Returns the internal list itself, which addEvent appends to while holding the list's
	 * monitor.
	 */
	public ArrayList<ADSBEvent> getEvents() {
		return eventList;
	}
	
	public String getCurrentLocalDateTimeStamp() {
	    return LocalDateTime.now()
	                        .format(dtFormatter);  
	}
	
	/**
	 * Logs the event, applies it to this aircraft's state according to its type, and returns true
	 * in every case. Handlers receive only fixes that pass the checks and are not equal to the
	 * last stored fix.
	 */
	public boolean addEvent(ADSBEvent event, int df, String logPrefix, ArrayList<IGeoEventHandler> handlers) {

		boolean result = true;

		// An event whose toString is null or empty is still applied, just not logged.
		String m = event.toString();
		if (m != null && m.length() > 0) {
			System.out.println(String.format("%s %s [%d] %s", getCurrentLocalDateTimeStamp(), logPrefix, df, m));
		}

		boolean validEvent = true;

		//altitude
		if ( event instanceof  AltitudeEvent) {
			AltitudeEvent ae = (AltitudeEvent)event;
			altitude = ae.altitude;
			altitudeUnit = ae.unit;
		}

		//identity
		else if (event instanceof FlightEvent) {
			FlightEvent fe = (FlightEvent)event;
			flightNumber = fe.number;
		}

		//speeds
		else if ( event instanceof  SpeedEvent) {
			SpeedEvent se = (SpeedEvent) event;
			// Floors toward negative infinity, so 451.7 becomes 451 and -3.2 becomes -4.
			speed = (int)Math.floor(se.horizontal);
			verticalSpeed = (int)Math.floor(se.vertical);
		}

		//heading
		else if ( event instanceof HeadingEvent) {
			HeadingEvent he = (HeadingEvent)event;
			if (he.isValid) {
				heading = (int)he.heading;
			}
		}

		//position
		else if ( event instanceof PositionEvent) {
			PositionEvent pe = (PositionEvent)event;
			// Global decoding needs one frame of each parity, so each new frame is stored and
			// paired with the latest frame of the other parity.
			if (pe.isEven) evenPositionEvent = pe;
			else oddPositionEvent = pe;
			
			if (evenPositionEvent != null && oddPositionEvent != null ) {
				// even and odd positions must be less than 20 seconds apart
				if (Math.abs(evenPositionEvent.timestamp - oddPositionEvent.timestamp) < 20000) {
					GeoEvent geoEvent = createGeoEvent();
					if (geoEvent != null) {
						
						// A decoded fix more than 20 degrees of latitude or longitude away from
						// the previous accepted fix is discarded.
						if (lastEventMap.containsKey(GeoEvent.class)) {
							GeoEvent previousGeoEvent = (GeoEvent)lastEventMap.get(GeoEvent.class);
							if (Math.abs(previousGeoEvent.latitude - geoEvent.latitude) > 20.0 ||
									Math.abs(previousGeoEvent.longitude - geoEvent.longitude) > 20.0) validEvent = false;
						}
						
						if (validEvent) {
							latitude = geoEvent.latitude;
							longitude = geoEvent.longitude;
							// Handlers run only when the private addEvent stored a new fix. A fix
							// equal to the last one just refreshes that stored fix's timestamp and
							// count.
							if (addEvent(geoEvent, df, true)) {
								//process event handlers
								if (handlers != null) {
									for (IGeoEventHandler geh : handlers) {
										geh.Process(this, geoEvent);
									}
								}
							}
						}
					}
				}
			}	
		}

		//check lower precision geo coordinates
		else if (event instanceof GeoEvent) {
			// Fixes that arrive already decoded get stricter screening than CPR pairs: the
			// 20-degree jump test, strictly increasing timestamps, a changed position, and a
			// bearing within 90 degrees of the current heading.
			GeoEvent geoEvent = (GeoEvent)event;
			if (geoEvent != null) {
				if (lastEventMap.containsKey(GeoEvent.class)) {
					GeoEvent previousGeoEvent = (GeoEvent)lastEventMap.get(GeoEvent.class);

					//check difference
					if (Math.abs(previousGeoEvent.latitude - geoEvent.latitude) > 20.0 ||
							Math.abs(previousGeoEvent.longitude - geoEvent.longitude) > 20.0) validEvent = false;

					//check time and location duplicates
					if (previousGeoEvent.timestamp >= geoEvent.timestamp ||
							(previousGeoEvent.latitude == geoEvent.latitude &&
									previousGeoEvent.longitude == geoEvent.longitude)) validEvent = false;

					if (validEvent) {
						//calculate direction
						double h = getDirectionFromLocation(previousGeoEvent, geoEvent);
						//check angular difference, wrapping around 360
						double diff = Math.abs(heading - h) % 360.0;
						if (diff > 180.0) diff = 360.0 - diff;
						if (diff > 90.0) validEvent = false;
					}
				}

				// Also reached when no previous fix exists, in which case none of the checks
				// apply.
				if (validEvent) {
					latitude = geoEvent.latitude;
					longitude = geoEvent.longitude;
					altitude = geoEvent.altitude;

					if (addEvent(geoEvent, df, true)) {
						//process event handlers
						if (handlers != null) {
							for (IGeoEventHandler geh : handlers) {
								geh.Process(this, geoEvent);
							}
						}
					}
				}
			}
		}

		//identity
		else if (event instanceof IdentityEvent) {
			IdentityEvent ie = (IdentityEvent)event;
			squawk = ie.squawk;
		}

		//record all valid events except raw positions and fixes, which are recorded above
		if (validEvent && !(event instanceof PositionEvent) && !(event instanceof GeoEvent)) addEvent(event, df, true);

		return result;
	}
	
	//return the later of the last touch and the last event timestamp
	public long getLastEventTimestamp() {

		long result = lastTouch;
		if (lastEventTimestamp > result) result = lastEventTimestamp;
		return result;
	}
	
	/**
	 * Modulo that never returns a negative result: a = -3, b = 60 gives -3 % 60 = -3, then 57.
	 */
	private int cprModFunction(int a, int b) {
		int res = a % b;
	    if (res < 0) res += b;
	    return res;
	}
	
	/**
	 * Number of longitude zones at a latitude for CPR decoding, from 59 near the equator down to 1
	 * at 87 degrees and beyond. Zones grow fewer with latitude because meridians converge.
	 */
	private int cprNLFunction(double lat)  
	{
	    if (lat < 0) lat = -lat; // Table is symmetric about the equator
	    if (lat < 10.47047130) return 59;
	    if (lat < 14.82817437) return 58;
	    if (lat < 18.18626357) return 57;
	    if (lat < 21.02939493) return 56;
	    if (lat < 23.54504487) return 55;
	    if (lat < 25.82924707) return 54;
	    if (lat < 27.93898710) return 53;
	    if (lat < 29.91135686) return 52;
	    if (lat < 31.77209708) return 51;
	    if (lat < 33.53993436) return 50;
	    if (lat < 35.22899598) return 49;
	    if (lat < 36.85025108) return 48;
	    if (lat < 38.41241892) return 47;
	    if (lat < 39.92256684) return 46;
	    if (lat < 41.38651832) return 45;
	    if (lat < 42.80914012) return 44;
	    if (lat < 44.19454951) return 43;
	    if (lat < 45.54626723) return 42;
	    if (lat < 46.86733252) return 41;
	    if (lat < 48.16039128) return 40;
	    if (lat < 49.42776439) return 39;
	    if (lat < 50.67150166) return 38;
	    if (lat < 51.89342469) return 37;
	    if (lat < 53.09516153) return 36;
	    if (lat < 54.27817472) return 35;
	    if (lat < 55.44378444) return 34;
	    if (lat < 56.59318756) return 33;
	    if (lat < 57.72747354) return 32;
	    if (lat < 58.84763776) return 31;
	    if (lat < 59.95459277) return 30;
	    if (lat < 61.04917774) return 29;
	    if (lat < 62.13216659) return 28;
	    if (lat < 63.20427479) return 27;
	    if (lat < 64.26616523) return 26;
	    if (lat < 65.31845310) return 25;
	    if (lat < 66.36171008) return 24;
	    if (lat < 67.39646774) return 23;
	    if (lat < 68.42322022) return 22;
	    if (lat < 69.44242631) return 21;
	    if (lat < 70.45451075) return 20;
	    if (lat < 71.45986473) return 19;
	    if (lat < 72.45884545) return 18;
	    if (lat < 73.45177442) return 17;
	    if (lat < 74.43893416) return 16;
	    if (lat < 75.42056257) return 15;
	    if (lat < 76.39684391) return 14;
	    if (lat < 77.36789461) return 13;
	    if (lat < 78.33374083) return 12;
	    if (lat < 79.29428225) return 11;
	    if (lat < 80.24923213) return 10;
	    if (lat < 81.19801349) return 9;
	    if (lat < 82.13956981) return 8;
	    if (lat < 83.07199445) return 7;
	    if (lat < 83.99173563) return 6;
	    if (lat < 84.89166191) return 5;
	    if (lat < 85.75541621) return 4;
	    if (lat < 86.53536998) return 3;
	    if (lat < 87.00000000) return 2;
	    else return 1;
	}
	
	/**
	 * Odd frames use one zone fewer than NL. The result is clamped to at least 1 so
	 * cprDlonFunction never divides by zero; NL 1 with an odd frame gives 1, not 0.
	 */
	private int cprNFunction(double lat, int isodd)
	{
	    int nl = cprNLFunction(lat) - isodd;
	    if (nl < 1) nl = 1;
	    return nl;
	}

	/**
	 * Width in degrees of one longitude zone, e.g. 360 / 59 for an even frame near the equator.
	 */
	private double cprDlonFunction(double lat, int isodd)
	{
	    return 360.0 / cprNFunction(lat, isodd);
	}
	
	//decode global position from the last even/odd CPR position pair
	private GeoEvent createGeoEvent() {

		// The CPR latitude and longitude are raw 17-bit counts, turned into fractions of a zone by
		// dividing by 131072.
		double lat0 = evenPositionEvent.latitude;
		double lat1 = oddPositionEvent.latitude;
		double lon0 = evenPositionEvent.longitude;
		double lon1 = oddPositionEvent.longitude;
		
		//calculate position
		int j = (int)Math.floor((59 * lat0 - 60 * lat1) / 131072 + 0.5); //2 ^ 17 is 131072
		
		double rlat0 = AirDlat0 * (cprModFunction(j, 60) + lat0 / 131072);
		double rlat1 = AirDlat1 * (cprModFunction(j, 59) + lat1 / 131072);

		// Results fall in 0..360, so values of 270 and above are southern latitudes; 354 becomes
		// -6.
		if (rlat0 >= 270) rlat0 = rlat0 - 360;
		if (rlat1 >= 270) rlat1 = rlat1 - 360;

	    //check that both are in the same latitude zone
	    if (cprNLFunction(rlat0) != cprNLFunction(rlat1)) return null;
		
	    int ni, m;
	    double lat, lon;
	    
	    // The more recent frame supplies both latitude and longitude; when the timestamps are
	    // equal, the odd frame is used.
	    if (evenPositionEvent.timestamp > oddPositionEvent.timestamp) {
	    	ni = cprNFunction(rlat0, 0);
	    	// m is the longitude zone index, built from both frames and rounded like j;
	    	// cprModFunction wraps it into 0..ni-1.
	    	m = (int)Math.floor((lon0 * (cprNLFunction(rlat0) - 1) - lon1 * cprNLFunction(rlat0)) / 131072 + 0.5);
	    	lat = rlat0;
	    	lon = cprDlonFunction(rlat0, 0) * (cprModFunction(m, ni) + lon0 / 131072);
	    }
	    else {
	    	ni = cprNFunction(rlat1, 1);
	    	m = (int)Math.floor((lon0 * (cprNLFunction(rlat1) - 1) - lon1 * cprNLFunction(rlat1)) / 131072 + 0.5);
	    	lat = rlat1;
	    	lon = cprDlonFunction(rlat1, 1) * (cprModFunction(m, ni) + lon1 / 131072);
	    }
		
		// Maps longitudes above 180 onto the negative range, e.g. 350 becomes -10.
		if (lon > 180.0) lon = lon - 360.0;
		
		// The fix carries the current altitude, heading and speeds and the current wall-clock
		// time, not the frame timestamps.
		return new GeoEvent(lat, lon, altitude, heading, speed, verticalSpeed, System.currentTimeMillis());
	}
	
	/**
	 * When the last event of the same class compares equal, returns false without storing; the
	 * stored event instead gets a fresh timestamp and a higher count.
	 */
	private boolean addEvent(ADSBEvent newEvent, int df, boolean deduplicate) {

		Class<? extends ADSBEvent> classEvent = newEvent.getClass();
		if (deduplicate && lastEventMap.containsKey(classEvent) && lastEventMap.get(classEvent).isEqual(newEvent)) {

			//update event and occurencies
			lastEventMap.get(classEvent).timestamp = System.currentTimeMillis();
			// A repeat under df 17 adds 2 to the count and any other df adds 1; getReliableSquawk
			// and getReliableFlight compare this count with their threshold.
			if (df == 17) lastEventMap.get(classEvent).occurencies += 2;
			else lastEventMap.get(classEvent).occurencies++;

			return false;
		}

		synchronized (eventList) {

			// lastEventTimestamp advances for every new event, even when the list itself does not
			// grow.
			if (recordAllEvents || newEvent instanceof GeoEvent) eventList.add(newEvent);
			lastEventTimestamp = newEvent.timestamp;
		}
		
		lastEventMap.put(classEvent, newEvent);
		
		return true;
	}
	
	/**
	 * Builds the map-facing summary. Coordinates read as 0.0 when the last fix is more than three
	 * hours old, and with withTrack the stored GeoEvent history becomes a track array.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getJson(boolean withTrack) {
		
		long timestamp = System.currentTimeMillis();
		
		JSONObject result = new JSONObject();
	
		//usual stuff
		result.put("icao", String.format("%06X", icao)); //convert to hex string
		result.put("flight", flightNumber);
		result.put("altitude", altitude);
		result.put("altitudeUnit", altitudeUnit == AltitudeEvent.UNITS.UNIT_FEET ? "ft" : "m");
		result.put("speed", speed);
		result.put("verticalSpeed", verticalSpeed);
		result.put("heading", heading);
		
		boolean expired = false;
		//check expiration of geo coordinates
		if (lastEventMap.containsKey(GeoEvent.class)) {
			GeoEvent geoEvent = (GeoEvent)lastEventMap.get(GeoEvent.class);
			if (timestamp - geoEvent.timestamp > 3 * 3600 * 1000) expired = true; //3 hours
		}
			
		result.put("latitude", expired ? 0.0 : latitude);
		result.put("longitude", expired ? 0.0 : longitude);
		
		long currentTimestamp = getLastEventTimestamp();
		result.put("timestamp", currentTimestamp);
		result.put("events", eventList.size());
		result.put("squawk", squawk);
		if (color != null) result.put("color", color);
		
		// Newest timestamp among the three surveillance reports; the key is left out when none of
		// them has been seen.
		long latestSurveillance = 0;
		
		if (lastEventMap.containsKey(VerticalIntentionEvent.class)) {
			VerticalIntentionEvent viEvent = (VerticalIntentionEvent)lastEventMap.get(VerticalIntentionEvent.class);
			result.put("verticalIntention", viEvent.toJson());
			if (latestSurveillance < viEvent.timestamp) latestSurveillance = viEvent.timestamp;
		}
		if (lastEventMap.containsKey(TrackTurnReport.class)) {
			TrackTurnReport ttEvent = (TrackTurnReport)lastEventMap.get(TrackTurnReport.class);
			result.put("trackReport", ttEvent.toJson());
			if (latestSurveillance < ttEvent.timestamp) latestSurveillance = ttEvent.timestamp;
		}
		if (lastEventMap.containsKey(HeadingSpeedReport.class)) {
			HeadingSpeedReport hsEvent = (HeadingSpeedReport)lastEventMap.get(HeadingSpeedReport.class);
			result.put("headingReport", hsEvent.toJson());
			if (latestSurveillance < hsEvent.timestamp) latestSurveillance = hsEvent.timestamp;
		}
		
		if (latestSurveillance > 0) result.put("latestSurveillance", latestSurveillance);

		if (withTrack) { //compute whole track

			JSONArray track = new JSONArray();
			// addEvent appends under the same lock
			synchronized (eventList) {
				for (ADSBEvent ev : eventList) {
					if (ev instanceof GeoEvent) {

						GeoEvent ge = (GeoEvent)ev;

						//check if 15+ minutes interval
						if ((ge.timestamp - currentTimestamp) > 15 * 60 * 1000) {
							track.clear(); //clear it
						}
						currentTimestamp = ge.timestamp;

						JSONObject trackPoint = new JSONObject();
						trackPoint.put("latitude", ge.latitude);
						trackPoint.put("longitude", ge.longitude);
						trackPoint.put("altitude", (double)ge.altitude);
						trackPoint.put("heading", (double)ge.heading);
						trackPoint.put("speed", (double)ge.speed);
						trackPoint.put("vspeed", (double)ge.vspeed);
						trackPoint.put("timestamp", ge.timestamp);
						track.add(trackPoint);
					}
				}
			}
			
			// Keeps the first and last points. In between, a point is kept when its timestamp
			// passes a threshold that advances one step per kept point, with step = span / 500; 20
			// minutes of track gives a step of 2400 ms.
			if (track.size() > 500) { //filter track

				JSONArray shortTrack = new JSONArray();

				JSONObject firstItem = (JSONObject)track.get(0);
				shortTrack.add(firstItem);

				long start = (long)firstItem.get("timestamp");

				JSONObject lastItem = (JSONObject)track.get(track.size() - 1);
				long finish = (long)lastItem.get("timestamp");

				long step = (finish - start) / 500;
				start += step;

				for (int i = 1; i < track.size() - 1; i++) {

					JSONObject item = (JSONObject)track.get(i);
					long l = (long)item.get("timestamp");
					if (l > start) {
						shortTrack.add(item);
						start += step;
					}
				}

				shortTrack.add(lastItem);

				result.put("track", shortTrack);
			}
			else {

				result.put("track", track);
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a flatter record: the same basics, a location pair that expires after 15 minutes
	 * instead of three hours, and each surveillance report's fields spread onto the top level.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getElasticSearchJson() {

		long timestamp = System.currentTimeMillis();

		JSONObject result = new JSONObject();

		//usual stuff
		result.put("icao", String.format("%06X", icao)); //convert to hex string
		result.put("flight", flightNumber);
		result.put("altitude", altitude);
		result.put("altitudeUnit", altitudeUnit == AltitudeEvent.UNITS.UNIT_FEET ? "ft" : "m");
		result.put("speed", speed);
		result.put("verticalSpeed", verticalSpeed);
		result.put("heading", heading);

		boolean expired = false;
		//check expiration of geo coordinates
		if (lastEventMap.containsKey(GeoEvent.class)) {
			GeoEvent geoEvent = (GeoEvent)lastEventMap.get(GeoEvent.class);
			if (timestamp - geoEvent.timestamp > 1 * 15 * 60 * 1000) expired = true; //15 minutes
		}

		JSONArray loc = new JSONArray();
		// The array form puts longitude before latitude.
		loc.add(expired ? 0.0 : longitude);
		loc.add(expired ? 0.0 : latitude);
		
		result.put("location", loc);

		long currentTimestamp = getLastEventTimestamp();
		result.put("timestamp", currentTimestamp);
		result.put("squawk", squawk);

		long latestSurveillance = 0;

		if (lastEventMap.containsKey(VerticalIntentionEvent.class)) {
			VerticalIntentionEvent viEvent = (VerticalIntentionEvent)lastEventMap.get(VerticalIntentionEvent.class);
			result.put("fmsAltitude", viEvent.fmsAltitude);
			result.put("mcpAltitude", viEvent.mcpAltitude);
			result.put("pressure", viEvent.pressure);
			result.put("mcpAltHold", viEvent.mcpAltHold);
			result.put("mcpApproach", viEvent.mcpApproach);
			result.put("mcpVnav", viEvent.mcpVnav);
			result.put("targetAltitudeSource", viEvent.targetAltitudeSource);
			
			if (latestSurveillance < viEvent.timestamp) latestSurveillance = viEvent.timestamp;
		}
		if (lastEventMap.containsKey(TrackTurnReport.class)) {
			TrackTurnReport ttEvent = (TrackTurnReport)lastEventMap.get(TrackTurnReport.class);
			result.put("groundSpeed", ttEvent.groundSpeed);
			result.put("trueSpeed", ttEvent.trueSpeed);
			result.put("rollAngle", ttEvent.rollAngle);
			result.put("trackAngle", ttEvent.trackAngle);
			result.put("trackAngleRate", ttEvent.trackAngleRate);
			
			if (latestSurveillance < ttEvent.timestamp) latestSurveillance = ttEvent.timestamp;
		}
		if (lastEventMap.containsKey(HeadingSpeedReport.class)) {
			HeadingSpeedReport hsEvent = (HeadingSpeedReport)lastEventMap.get(HeadingSpeedReport.class);
			
			result.put("barometricAltitudeRate", hsEvent.barometricAltitudeRate);
			result.put("indicatedAirspeed", hsEvent.indicatedAirspeed);
			result.put("inertialVerticalRate", hsEvent.inertialVerticalRate);
			result.put("machNumber", hsEvent.machNumber);
			result.put("magneticHeading", hsEvent.magneticHeading);
					
			if (latestSurveillance < hsEvent.timestamp) latestSurveillance = hsEvent.timestamp;
		}
		
		if (latestSurveillance > 0) result.put("latestSurveillance", latestSurveillance);
		
		return result;
	}
	
	/**
	 * Returns the last squawk only once it has been counted at least minOccurencies times,
	 * otherwise 0.
	 */
	private int getReliableSquawk(int minOccurencies) {
		
		Class<? extends ADSBEvent> classEvent = IdentityEvent.class;
		if (lastEventMap.containsKey(classEvent)) {
			IdentityEvent ie = (IdentityEvent)lastEventMap.get(classEvent);
			if (ie.occurencies >= minOccurencies) return ie.squawk;
		}
		
		return 0;
	}
	
	/**
	 * Same rule for the flight number, falling back to an empty string.
	 */
	private String getReliableFlight(int minOccurencies) {
		
		Class<? extends ADSBEvent> classEvent = FlightEvent.class;
		if (lastEventMap.containsKey(classEvent)) {
			FlightEvent fe = (FlightEvent)lastEventMap.get(classEvent);
			if (fe.occurencies >= minOccurencies) return fe.number;
		}
		
		return "";
	}

	/**
	 * Initial great-circle bearing from one fix to the other, in degrees clockwise from north.
	 */
	private double getDirectionFromLocation( GeoEvent from, GeoEvent to ){

		double fLat = Math.toRadians(from.latitude);
		double fLng = Math.toRadians(from.longitude);
		double tLat = Math.toRadians(to.latitude);
		double tLng = Math.toRadians(to.longitude);

		double degree =
				Math.toDegrees( Math.atan2(
						Math.sin(tLng-fLng)*Math.cos(tLat),
						Math.cos(fLat)*Math.sin(tLat)-Math.sin(fLat)*Math.cos(tLat)*Math.cos(tLng-fLng) ) );

		// atan2 yields -180..180, so negative results are shifted into 0..360; -90 becomes 270.
		return (degree >= 0 ? degree : 360 + degree );
	}
}
