/*
 * Converts a raw binary frame of 7 or 14 bytes into unsigned ints, reads the downlink format from
 * the first byte, and hands both to a ModeS decoder. That decoder is built around the airplane
 * controller given at construction. Two private helpers map a downlink format and a status subtype
 * to readable labels.
 */
package com.ralnevan.adsb_hub.decoders;

import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;

import org.apache.log4j.Logger;

/**
 * Accepts frames already reduced to bytes, 7 or 14 per message, and passes them to the ModeS
 * decoder.
 */
public class AVRText implements IBinaryProcessor {
	/**
	 * This is static, so all instances share it, and it stays null unless the logfile.name system
	 * property is set when an instance is built.
	 */
	static Logger log = null;

	// ModeS decoder
	private ModeS decoder;
	
	public AVRText(IAirplaneController airplaneController) {
		decoder = new ModeS(airplaneController);
		if(System.getProperty("logfile.name") != null) {
			try {
				log = Logger.getLogger("AVRText");
			} catch (Exception ex) {
				System.out.println("Logger exception: " + ex.getMessage());
			}
		} else System.out.println("[AVRText] Logger disabled, try -Dlogfile.name=adsb_hub.log to activate");		
	}

	public boolean Process(byte[] data, int offset, int length, String logPrefix, String color) { 
		boolean result = false;
		int index = 0, i;
		int DF = -1;
		// Any other length is ignored without decoding.
		if(length == 7 || length == 14) {
			int [] msg = new int[length];
			// Fill out message 
			for(i = 0; i < length; i++) {
				// Masking makes each byte unsigned, so byte -115 becomes 141, and a first byte of
				// 141 gives DF 141 >> 3 = 17.
				msg[i] = data[index++] & 0xFF;
				if(i == 0) {
					// DF comes from the top 5 bits of the first byte, as in ADSB1090.
					DF = msg[i] >> 3;
				}
			}
			decoder.Process(msg, DF, logPrefix, color);
		}
		return result;
	}

	/**
	 * Subtypes 0 to 5 map to labels, and any other value gives an empty string.
	 */
	private String GetFlightStatus(int subtype) {
		String result = "";
		switch(subtype) {
		case 0: result = "Airborne"; break;
		case 1: result = "On the grond"; break;
		case 2: result = "ALERT Airborne"; break;
		case 3: result = "ALERT On the ground"; break;
		case 4: result = "ALERT Special position ID"; break;
		case 5: result = "Special position ID"; break;
		}
		return result;
	}

	private String GetNameByDF(int df, int subtype) {
		String name = "?";
		switch(df) {
		case 0: name = "Short Air Surveillance"; break;
		case 4:
		// DF 4 and 20 share this branch, so df 20 with subtype 2 gives "Altitude Request ALERT
		// Airborne". Unlisted formats keep "?".
		case 20: name = "Altitude " + (df == 4 ? "Reply " : "Request ") + GetFlightStatus(subtype); break;
		case 5:
		case 21: name = "Identity " + (df == 5 ? "Reply " : "Request ") + GetFlightStatus(subtype); break;
		case 11: name = "All Call Reply"; break;
		case 16: name = "Long Air Surveillance"; break;
		case 17: name = "ADS-B message"; break;
		case 19: name = "Military message"; break;
		case 24: name = "Comm-C ELM"; break;
		}
		return name;
	}	
}
