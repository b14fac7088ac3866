/*
 * Serves live aircraft traffic to KML clients over HTTP. Start reads the inherited params for a
 * refresh interval and a name template, binds an HttpServer on the inherited port and registers
 * three contexts. /kml returns a small NetworkLink document that tells the client to re-fetch
 * /realtime every interval seconds. /realtime rebuilds a Document of Style and Placemark elements
 * from the controller on each call, and /img returns the icon PNGs those styles reference. The
 * handlers copy the controller, interval, base URL and template when Start runs, so
 * setAirplaneController and the params must be set before Start.
 */
package com.ralnevan.adsb_hub.outputs;

import com.ralnevan.adsb_hub.domain.AircraftItem;
import com.ralnevan.adsb_hub.domain.Airplane;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IOutput;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;

/**
 * KmlOutput Class. Serves realtime traffic as KML over HTTP
 */
public class KmlOutput extends IOutput {

	public static final String TYPE = "kml";

	private IAirplaneController controller;

	private long lastTimestamp = 0;

	private HttpServer kmlServer;

	/**
	 * Refresh period in seconds, written into the NetworkLink; the default of 5 is kept when the
	 * param is absent or not an integer.
	 */
	private int interval = 5;

	/**
	 * Pattern for placemark names; when empty, format_name falls back to its built-in layout.
	 */
	private String template = "";

	/**
	 * Start reads params, so the map created here must be filled before Start is called.
	 */
	public KmlOutput() {
		type = TYPE;
		params = new HashMap<String, String>();
	}

	@Override
	public boolean setAirplaneController(IAirplaneController controller) {
		// The reference is copied into the handlers inside Start, so a controller set after Start
		// does not reach them.
		this.controller = controller;
		return true;
	}

	@Override
	public IAirplaneController getAirplaneController() {
		return this.controller;
	}

	@Override
	public boolean hasClient() {
		return true;
	}

	@Override
	public boolean Start() {
		boolean result = true;
		lastTimestamp = System.currentTimeMillis();
		// For example, "10" gives a 10 second refresh, while "ten" logs the message and keeps the
		// previous value.
		if (params.containsKey("interval")) {
    		String s = params.get("interval");
    		try {
    			interval = Integer.parseInt(s);
    		} catch (NumberFormatException nfe) {
    			System.out.println("Interval value for KML output is not correct, using 5 seconds instead");
    		}
		}
		if (params.containsKey("template")) {
			template = params.get("template");
    		// An empty template makes Start return false, but startup continues below, so the
    		// server can still be running afterwards.
    		if (template.length() == 0) {
    			System.out.println("command value is not correct");
    			result = false;
    		}
		}
		String fullUrl = null;
		// Without a host, fullUrl stays null and each handler derives its base URL from the first
		// request it serves.
		if (host != null && host.length() > 0) {
			fullUrl = "http://" + host + ":" + port.toString();
		}
		try {
			// Binds on every local interface at the configured port; a backlog of 0 leaves the
			// queue length to the system default.
			kmlServer = HttpServer.create(new InetSocketAddress(port.intValue()),0);
			// kml
			kmlServer.createContext("/kml", new KmlHandler(this.controller, interval, fullUrl));
			// realtime data
			kmlServer.createContext("/realtime", new RealtimeHandler(this.controller, fullUrl, template));
			// icons
			kmlServer.createContext("/img", new ImageHandler(fullUrl));
			kmlServer.setExecutor(null); //  creates a default executor
			kmlServer.start();
		} catch (IOException e) {
			// On a bind failure the reference is cleared, so a later Stop has nothing to stop.
			kmlServer = null;
			result = false;
		}
		return result;
	}

	@Override
	public boolean Stop() {
		boolean result = true;
		if (kmlServer != null) {
			try {
				// A delay of 0 closes the server without waiting for open exchanges.
				kmlServer.stop(0);
			} catch (Exception ex) {
				result = false;
			} finally {
				// Cleared even if stop threw, so a repeated Stop call skips the block and returns
				// true.
				kmlServer = null;
			}
		}
		lastTimestamp = 0;
		return result;
	}


	/**
	 * Serves icon images from the classpath for the href values written into each Style element.
	 */
	static class ImageHandler implements HttpHandler {

		private String url;

		public ImageHandler(String url) {
			this.url = url;
		}

		@Override
		public void handle(HttpExchange t) throws IOException {
			String path = t.getRequestURI().getPath();
			// Only paths ending in .png get a body; every other path gets a 404.
			if (path.endsWith(".png")) {
				int pos = path.lastIndexOf("/");
				// The substring keeps the leading slash, so "/img/s-36.png" becomes "/s-36.png"
				// and resolves from the classpath root; unknown names fall back to the default
				// icon, whose relative name resolves against this class's package.
				InputStream is = getClass().getResourceAsStream(path.substring(pos));
				if (is == null) {
					is = getClass().getResourceAsStream("d-36.png");
				}
				byte[]  data = IOUtils.toByteArray(is);
				is.close();
				Headers h = t.getResponseHeaders();
				h.add("Content-Type", "image/png");
				// The image is read fully first, so the exact Content-Length can be sent before
				// the body.
				t.sendResponseHeaders(200, data.length);
				OutputStream os = t.getResponseBody();
				os.write(data);
				os.close();
			} else {
				// no response body
				t.sendResponseHeaders(404, -1);
				t.close();
			}
		}
	}

	static class KmlHandler implements HttpHandler {

        private IAirplaneController controller;

        private int interval;

        private String url;

        public KmlHandler(IAirplaneController controller, int interval, String url) {
        	this.controller = controller;
        	this.interval = interval;
        	this.url = url;
        }

        @Override
        public void handle(HttpExchange t) throws IOException {
        	if (url == null || url.length() == 0) {
        		url = "http:/" + t.getLocalAddress();
        	}
            // The interval fills both the description and the refreshInterval, and the href points
            // the client back at this server's /realtime context.
            String response = String.format(
            	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            	"<kml xmlns=\"http://earth.google.com/kml/2.0\">" +
            	"<Folder>" +
            	"<name>RealADSB</name>" +
            	"<open>1</open>" +
            		"<NetworkLink>" +
            		"<name>Realtime traffic</name>" +
            		"<open>1</open>" +
            		"<description>Auto-updates every %d seconds</description>" +
            		"<Link>" +
            			"<href>%s</href>" +
            			"<refreshMode>onInterval</refreshMode>" +
            			"<refreshInterval>%d</refreshInterval>" +
            		"</Link>" +
            		"</NetworkLink>" +
            	"</Folder>" +
            	"</kml>",
            	interval, url + "/realtime", interval);

            byte[]  data = response.getBytes(StandardCharsets.UTF_8);
            Headers h = t.getResponseHeaders();
            h.add("Content-Type", "application/vnd.google-earth.kml+xml");
            // The attachment header makes a browser save the document as adsb_hub.kml instead of
            // showing it.
            h.add("Content-Disposition","attachment; filename=\"adsb_hub.kml\";");
            h.add("Content-Transfer-Encoding", "binary");
            t.sendResponseHeaders(200, data.length);
            OutputStream os = t.getResponseBody();
            os.write(data);
            os.close();
        }
	}

	/**
	 * Rebuilds the full realtime Document on every request, adding one Style per distinct icon and
	 * heading and one Placemark per recently heard aircraft.
	 */
	static class RealtimeHandler implements HttpHandler {

		private IAirplaneController controller;

		private String url;

		private String template;

        public RealtimeHandler(IAirplaneController controller, String url, String template) {
        	this.controller = controller;
        	this.url = url;
        	this.template = template;
        }

        /**
         * True for anything Double.parseDouble accepts, so "203" passes while "203A" and the empty
         * string fail.
         */
        private static boolean isNumeric(String str) {
			try {  
			      Double.parseDouble(str);  
			      return true;
			} catch(NumberFormatException nfe) {
			      return false;  
			}
        }
        
        public boolean isAlpha(String name) {
        	// Needs at least one ASCII letter, so the empty string returns false.
        	return name.matches("[a-zA-Z]+");
        }

        // encode text for use inside XML/HTML content and attribute values
        private static String escapeXml(String s) {
        	// Null becomes the empty string so callers can concatenate without checks; for example
        	// "A&B" becomes "A&amp;B".
        	if (s == null) {
        		return "";
        	}
        	StringBuilder sb = new StringBuilder(s.length());
        	for (int i = 0; i < s.length(); i++) {
        		char c = s.charAt(i);
        		switch (c) {
        			case '&': sb.append("&amp;"); break;
        			case '<': sb.append("&lt;"); break;
        			case '>': sb.append("&gt;"); break;
        			case '"': sb.append("&quot;"); break;
        			case '\'': sb.append("&#39;"); break;
        			default: sb.append(c);
        		}
        	}
        	return sb.toString();
        }

        // convert altitude to the flight level (FL) if it is more than 18000 ft
        private String format_altitude(int altitude, String unit) {
			// For example 17999 gives "17999ft", while 35000 gives "FL350" and 18050 gives
			// "FL180", because integer division drops the remainder.
			if (altitude < 18000) {
				return altitude + unit;
			} else {
				return "FL" + (altitude / 100);
			}
        }

        // '{icao24}, {altitude}, {callsign}, {speed}, {vspeed}, {squawk}, {type}, {operator}, {tail}'
        private String format_name(Airplane a, String tail_number, String type, String operator, String altitude) {
			// The first part is the tail number, or else the ICAO address as six upper-case hex
			// digits, so 255 gives "0000FF".
			String p1;
			if (tail_number.length() > 0) {
				p1 = tail_number;
			} else {
				p1 = String.format("%06X", a.getIcao());
			}
			String p2 = type;
			String p3;
			String fn = a.getFlightNumber();
			// A three-character operator plus an all-numeric flight gives "AIC203"; an empty
			// flight shows the operator cut to 8 characters; any other flight number is used
			// unchanged.
			if (operator.length() == 3 && isNumeric(fn)) {
				// AIC203
				p3 = operator + a.getFlightNumber();
			} else {
				if (fn.length() == 0) {	
					// use operator
					if (operator.length() > 8) {
						p3 = operator.substring(0,8);
					} else {
						p3 = operator;
					}
				} else {
					// use flight number as is
					p3 = fn;
				}
			}

			// Each placeholder is replaced wherever it appears. Text values are escaped and passed
			// through quoteReplacement so a "$" or "\" in the data stays literal, and the squawk
			// is zero-padded to four decimal digits, so 7 gives "0007".
			if (template != null && template.length() > 0) {
				String t = template.replaceAll("\\{icao24\\}", String.format("%06X", a.getIcao()));
				t = t.replaceAll("\\{altitude\\}", Matcher.quoteReplacement(escapeXml("" + altitude)));
				t = t.replaceAll("\\{callsign\\}", Matcher.quoteReplacement(escapeXml("" + p3)));
				t = t.replaceAll("\\{speed\\}", "" + a.getSpeed());
				t = t.replaceAll("\\{vspeed\\}", "" + a.getVerticalSpeed());
				t = t.replaceAll("\\{squawk\\}", String.format("%04d", a.getSquawk()));
				t = t.replaceAll("\\{type\\}", Matcher.quoteReplacement(escapeXml(type)));
				t = t.replaceAll("\\{operator\\}", Matcher.quoteReplacement(escapeXml(operator)));
				t = t.replaceAll("\\{tail\\}", Matcher.quoteReplacement(escapeXml(tail_number)));
				return "<name>" + t + "</name>";
			} else {
				// Without a template the four parts are joined by spaces, for example "0000FF B738
				// AIC203 FL350", and escaped as one string.
				return "<name>" + escapeXml(p1 + " " + p2 + " " + p3 + " " + altitude) + "</name>";
			}
        }

        // annotation
        // N224 - http://flightaware.com, AIC203 - https://www.google.com/search
        private String format_title(int icao24, String tail_number, String operator, String callsign) throws UnsupportedEncodingException {
			// Builds the balloon title: a flight-tracking link on the escaped tail number, or the
			// hex ICAO address when there is no tail, followed by a search link on the flight
			// number.
			String p1;
			if (tail_number.length() > 0) {
				String tail = escapeXml(tail_number);
				p1 = "<a href=\"http://flightaware.com/live/flight/" + tail + "\">" + tail + "</a>";
			} else {
				p1 = String.format("%06X", icao24);
			}
			String p2 = "";
			String flight_number = "";
			if (callsign.length() > 0) {
				int len = callsign.length();
				// Two rewrites apply when the operator has three characters: an all-numeric
				// callsign gets the operator as a prefix, and "AIC1234S" (length 8, "1234"
				// numeric, "S" a letter) loses its last letter to become "AIC1234". The second
				// rule treats the first three characters as the prefix; any other callsign is used
				// as is.
				if (operator.length() == 3 && isNumeric(callsign)) {
					// AIC203
					flight_number = operator + callsign;
				// AIC1234S
				} else if (operator.length() == 3 && len > 4 &&
					isAlpha(callsign.substring(len-1, len)) &&
					isNumeric(callsign.substring(3, len-1))) {
					flight_number = callsign.substring(0, len-1);
				} else {
					flight_number = callsign;
				}
			}
			if (flight_number.length() > 0) {
				String fn = escapeXml(flight_number);
				// The flight number is URL-encoded for the query string, so a space becomes "+",
				// and then escaped again because it sits inside an attribute value.
				p2 = "<a href=\"https://www.google.com/search?q=" + escapeXml(URLEncoder.encode(flight_number, "UTF-8")) + "\">" + fn + "</a>"; 
			}
			// CDATA lets the anchor markup pass through the KML value unparsed; with no flight
			// number, only the first part and the space entity remain.
			return String.format("<![CDATA[%s&nbsp;%s]]>", p1, p2);
        }

        /**
         * Maps a type code to an icon file by its length and prefix, and any code that matches
         * nothing, including an empty one, keeps d-36.png. Within one length the first matching
         * group wins, so order matters: "A318" hits the m2 group before the "A31" prefix in the b2
         * group is tested, while "A310" falls through to b2.
         */
        private String icon_name(String type) {
        	// default icon
        	String iconName = "d-36.png";
        	// 4-letter type	
			if (type.length() == 4) {
				if (type.startsWith("BE") || 
					type.startsWith("SR") || 
					type.startsWith("PA") ||
					type.startsWith("TBM") ||
					type.startsWith("EVOT") ||
					type.startsWith("C414") ||
					type.startsWith("P28") ||
					type.startsWith("P46") ||
					type.startsWith("C15") ||
					type.startsWith("C17") ||
					type.startsWith("C18") ||
					type.startsWith("C20") ||
					type.startsWith("B3") ||
					type.startsWith("LNC") ||
					type.startsWith("RV") ||
					type.startsWith("P32") ||
					type.startsWith("M20") ||
					type.startsWith("AEST") ||
					type.startsWith("B1") ||
					type.startsWith("C77") ||
					type.startsWith("E11") ||
					type.startsWith("SIRA") ||
					type.startsWith("COZY") ||
					type.startsWith("GLSP") ||
					type.startsWith("LA2") ||
					type.startsWith("FDCT") ||
					type.startsWith("DA42") ||
					type.startsWith("MS76") ||
					type.startsWith("GLST") ||
					type.startsWith("C21") ||
					type.startsWith("P21") ||
					type.startsWith("C31") ||
					type.startsWith("DEFI") ||
					type.startsWith("GLAS") ||
					type.startsWith("PC12") ||
					type.startsWith("C421") ||
					type.startsWith("G115") ||
					type.startsWith("EA50") ||
					type.startsWith("TB20") ||
					type.startsWith("S22T") ||
					type.startsWith("AC11") ||
					type.startsWith("C40") ||
					type.startsWith("BN2") ||
					type.startsWith("TUCA") ||
					type.startsWith("F40") ) {
					iconName = "s-36.png";
				} else if (type.startsWith("A318") ||
					type.startsWith("A319") ||
					type.startsWith("A32") ||
					type.startsWith("B73") ||
					type.startsWith("B75") ||
					type.startsWith("E17") ||
					type.startsWith("E19") ||
					type.startsWith("SU95") ||
					type.startsWith("RJ") ||
					type.startsWith("BCS") ||
					type.startsWith("A158") ||
					type.startsWith("T2") ||
					type.startsWith("B46") ||
					type.startsWith("A148") ||
					type.startsWith("J328") ||
					type.startsWith("E75") ||
					type.startsWith("A19N") ||
					type.startsWith("A20N") ||
					type.startsWith("A21N") ||
					type.startsWith("B37M") ||
					type.startsWith("B38M") ||
					type.startsWith("B39M")
					) {
					iconName = "m2-36.png";
				} else if (type.startsWith("A30") ||
					type.startsWith("A31") ||
					type.startsWith("A33") ||
					type.startsWith("A35") ||
					type.startsWith("B76") ||
					type.startsWith("B77") ||
					type.startsWith("B78") ||
					type.startsWith("DC10") ||
					type.startsWith("MD11") ||
					type.startsWith("A3ST")) {
					iconName = "b2-36.png";
				} else if (type.startsWith("A34") ||
					type.startsWith("A38") ||
					type.startsWith("B70") ||
					type.startsWith("B74") ||
					type.startsWith("IL7") ||
					type.startsWith("IL96") ||
					type.startsWith("BLCF") ||
					type.startsWith("R135") ||
					type.startsWith("K35R") ||
					type.startsWith("A124") ||
					type.startsWith("E3TF") ||
					type.startsWith("E3CF") ||
					type.startsWith("A400") ||
					type.startsWith("C135")) {
					iconName = "a4-36.png";
				} else if (type.startsWith("C25") ||
					type.startsWith("F900") ||
					type.startsWith("FA") ||
					type.startsWith("F2TH") ||
					type.startsWith("GL5") ||
					type.startsWith("GLE") ||
					type.startsWith("GLF") ||
					type.startsWith("G280") ||
					type.startsWith("CL") ||
					type.startsWith("E50") ||
					type.startsWith("E55") ||
					type.startsWith("LJ") ||
					type.startsWith("F100") ||
					type.startsWith("C5") ||
					type.startsWith("C6") ||
					type.startsWith("E1") ||
					type.startsWith("CR") || 
					type.startsWith("G150") ||
					type.startsWith("C7") ||
					type.startsWith("E35") ||
					type.startsWith("SBR") ||
					type.startsWith("HDJT") ||
					type.startsWith("WW24") ||
					type.startsWith("ASTR") ||
					type.startsWith("GA") ||
					type.startsWith("E45") ||
					type.startsWith("MD8") ||
					type.startsWith("MD9") ||
					type.startsWith("B71") ||
					type.startsWith("H25") ||
					type.startsWith("E54") ||
					type.startsWith("PRM") ||
					type.startsWith("B72")) {
					iconName = "t2-36.png";
				} else if (type.startsWith("A1") ||
					type.startsWith("B4") ||
					type.startsWith("EC") ||
					type.startsWith("AS") ||
					type.startsWith("NH") ||
					type.startsWith("H500") ||
					type.startsWith("EXPL")) {
					iconName = "h-36.png";
				} else if (type.startsWith("DH") ||
					type.startsWith("AT") ||
					type.startsWith("AN1") ||
					type.startsWith("AN2") ||
					type.startsWith("AN3") ||
					type.startsWith("SB20") ||
					type.startsWith("SF34") ||
					type.startsWith("C130") ||
					type.startsWith("C295") ||
					type.startsWith("JS") ||
					type.startsWith("D2") ||
					type.startsWith("SH36") ||
					type.startsWith("C30J") ||
					type.startsWith("D3")) {
					iconName = "p-36.png";					
				} else if (type.startsWith("EUFI") ||
					type.startsWith("HAWK") ||
					type.startsWith("SB39") ||
					type.startsWith("AJET")) {
					iconName = "f-36.png";
				}
			}
			// 3-letter type
			if (type.length() == 3) {
				if (type.startsWith("C17")) { 
					iconName = "a4-36.png";
				} else if (type.startsWith("RV") ||
					type.startsWith("SC") ||
					type.startsWith("XL") ||
					type.startsWith("MU2")){ 
						iconName = "s-36.png";
				} else if (type.startsWith("F70")) {
					iconName = "t2-36.png";
				} else if (type.startsWith("S76") ||
					type.startsWith("S92") ||
					type.startsWith("R66") ||
					type.startsWith("R44") ||
					type.startsWith("B06") ||
					type.startsWith("H47") ||
					type.startsWith("H64") ||
					type.startsWith("UH1") ||
					type.startsWith("H60")) {
			       	iconName = "h-36.png";
				} else if (type.startsWith("ATP") ||
					type.startsWith("SW") ||
					type.startsWith("V22") ) {
					iconName = "p-36.png";
				} else if (type.startsWith("TOR") ||
					type.startsWith("F15") ||
					type.startsWith("F16") ||
					type.startsWith("F18") ||
					type.startsWith("F22") ||
					type.startsWith("A10")) {
					iconName = "f-36.png";
				}
			}
			// 2-letter type
			if (type.length() == 2) {
				if (type.startsWith("P8")) {
					iconName = "b2-36.png";
				} else if (type.startsWith("E6") ||
					type.startsWith("E8") ||
					type.startsWith("C5") ) {
					iconName = "a4-36.png";
				}
			}
			return iconName;
        }

        // calculate realtime traffic every time it is called
        @Override
        public void handle(HttpExchange t) throws IOException {
        	if (url == null || url.length() == 0) {
        		url = "http:/" + t.getLocalAddress();
        	}
        	// Styles and placemarks go into separate buffers so that every Style element comes
        	// before the Placemarks in the Document.
        	StringBuffer kml = new StringBuffer();
        	StringBuffer kmlStyle = new StringBuffer();
        	StringBuffer kmlData = new StringBuffer();
        	// xml header 
			// kml
			// Document
			// Style - icon,heading
			// Placemark+
            try {
            	long requestTimestamp = System.currentTimeMillis();
				Airplane[] airplanes = controller.getAirplanesByType((byte)0,(byte)0,"", 0);
				// A null or empty result still produces a valid empty Document.
				if (airplanes != null && airplanes.length > 0) {
					HashSet<String> hashSet = new HashSet<String>();
					for (Airplane a : airplanes) {
						// Only aircraft heard within 60000 ms of this request are shown; one heard
						// 59 s ago appears, and one heard 61 s ago is left out.
						if ((requestTimestamp - a.getLastEventTimestamp()) < 60000) {
							// Style
							String type = "";
							String operator = "";
							String registration = "";
							AircraftItem ai = controller.getAircraftItem(a.getIcao());
							// Without a record, type, operator and registration stay empty, which
							// gives the default icon and a hex-address name.
							if (ai != null) {
								type = ai.type;
								operator = ai.operator;
								registration = ai.registration;
							}
							String iconName = icon_name(type);
							// The key joins the icon name and heading, for example "s-36.png" with
							// heading 270 gives "s-36.png270". Aircraft that share both values
							// share one Style through the styleUrl, and the set stops the Style
							// from being written twice.
							String iconHash = iconName + a.getHeading();
							if (!hashSet.contains(iconHash)) {
								hashSet.add(iconHash);
								kmlStyle.append("<Style id=\"airplane" + iconHash + "\">");
								kmlStyle.append("<IconStyle><scale>1.2</scale><heading>" + a.getHeading() + "</heading>");
								kmlStyle.append("<Icon>");
								kmlStyle.append("<href>" + url + "/img/" + iconName + "</href>");
								kmlStyle.append("</Icon></IconStyle><BalloonStyle>");
								// KML fills $[title] from the ExtendedData field named title and
								// $[description] from the placemark's description.
								kmlStyle.append("<text><![CDATA[<h3>$[title]</h3><p>$[description]</p>]]></text>");
								kmlStyle.append("</BalloonStyle></Style>");
							}
							// The target id is the ICAO address in decimal, unlike the hex form
							// shown in names.
							kmlData.append("<Placemark targetId=\"" + a.getIcao() + "\">");
							kmlData.append(format_name(a, registration, type, operator, format_altitude(a.getAltitude(), "ft")));
							kmlData.append("<description>" + a.getSpeed() + "kts " + a.getVerticalSpeed() + "ft/min " + a.getHeading() + "deg" + "</description>");
							kmlData.append("<ExtendedData><Data name=\"title\">");
							kmlData.append("<value>" + format_title(a.getIcao(), registration, operator, a.getFlightNumber()) + "</value>");
							kmlData.append("</Data></ExtendedData>");
							kmlData.append("<styleUrl>#airplane" + iconHash + "</styleUrl>");
							// 1 foot = 0.3048 meters
							kmlData.append("<Point><extrude>1</extrude><altitudeMode>relativeToGround</altitudeMode>");
							// The altitude is converted to whole metres and rounded up, so 35000
							// ft gives 10668 and 1000 ft (304.8 m) gives 305.
							kmlData.append("<coordinates>" + a.getLongitude() + "," + a.getLatitude() + "," + (int)Math.ceil(a.getAltitude()*0.3048) + "</coordinates>");
							kmlData.append("</Point></Placemark>");
						}
					}
				}
            } catch (Exception ex) {
            	// The error is only printed, and the response still goes out with whatever styles
            	// and placemarks were built before it.
            	ex.printStackTrace();
            }

            // add xml header
            kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        	kml.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">");
        	kml.append("<Document>");
            kml.append(kmlStyle.toString());
            kml.append(kmlData.toString());
        	kml.append("</Document>");
        	kml.append("</kml>");
            String response = kml.toString();
            byte[]  data = response.getBytes(StandardCharsets.UTF_8);
            Headers h = t.getResponseHeaders();
            h.add("Content-Type", "application/vnd.google-earth.kml+xml");
            h.add("Content-Disposition", "attachment; filename=\"realtime.kml\";");
            h.add("Content-Transfer-Encoding", "binary");
            // The status is 200 in every case, including after the exception above.
            t.sendResponseHeaders(200, data.length);
            OutputStream os = t.getResponseBody();
            os.write(data);
            os.close();
        }
	}

}
