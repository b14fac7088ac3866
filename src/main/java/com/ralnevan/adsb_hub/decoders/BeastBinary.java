/*
 * Splits a byte range into framed messages and passes the Mode-S ones to a ModeS decoder built
 * around the controller given to the constructor. Doubled 0x1a bytes are first collapsed into a
 * new array. That array is then scanned for 0x1a markers, and the byte after each marker picks the
 * frame type. Mode AC frames are stepped over. Short (7-byte) and long (14-byte) Mode-S frames are
 * copied out as unsigned ints and decoded together with their downlink format. A logger is
 * obtained only when the logfile.name system property is set.
 */
package com.ralnevan.adsb_hub.decoders;

import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;

import org.apache.log4j.Logger;

public class BeastBinary implements IBinaryProcessor {
	static Logger log = null;
	
	private ModeS decoder;
	
	public BeastBinary(IAirplaneController airplaneController) {
		decoder = new ModeS(airplaneController);
		if (System.getProperty("logfile.name") != null) {
			try
			{
				log = Logger.getLogger(BeastBinary.class.getSimpleName());
			}
			catch(Exception ex)
			{
				System.out.println("Logger exception: " + ex.getMessage());
			}		 
		} else {
			System.out.println("[BeastBinary] Logger disabled, try -Dlogfile.name=adsb_hub.log to activate");
		}
	}
	
	@Override
	public boolean Process(byte[] data, int offset, int length, String logPrefix, String color) {
		boolean result = false; 
		int index = offset; 
		byte signalLevel = 0;
		// Clamping to data.length keeps an oversized length from reading past the array.
		int end = Math.min(offset + length, data.length);
		// Inside a frame the stream sends each 0x1a byte doubled; the pairs are collapsed first.
		byte[] frames = new byte[Math.max(end - index, 0)];
		int n = 0;
		for (int i = index; i < end; i++) {
			frames[n++] = data[i];
			// Only the second byte of a pair is skipped, so 1a 1a 33 becomes 1a 33.
			if (data[i] == 0x1a && i + 1 < end && data[i + 1] == 0x1a) i++;
		}
		data = frames;
		index = 0;
		end = n;
		while (index < end) {
			// Bytes are discarded until a marker appears, so any leading noise or a partial frame
			// is skipped.
			if (data[index++] != 0x1a) continue; // search for 0x1a
			if (index >= end) break;
			switch (data[index++])  // switch on message type
				{
				case '1': // Mode AC
					// A 9-byte body is needed: 6 timestamp bytes, 1 signal byte and 2 payload
					// bytes; a shorter tail ends the scan.
					if (index + 9 > end) { index = end; break; }
					index += 6; // skip over timestamp
					signalLevel = data[index++];
					index +=2; // skip Mode AC payload
					break;
				case '2': // short Mode-S packet (7 bytes)
					{
					// The check needs 14 bytes: 6 timestamp bytes, 1 signal byte and 7 message
					// bytes.
					if (index + 14 > end) { index = end; break; }
					index +=6; // skip over timestamp
					signalLevel = data[index++];
					int[] msg = new int[7];
					int DF = -1;
					for(int i = 0; i < msg.length; i++) 
					{
						msg[i] = data[index+i] & 0xff;
						if (i == 0) {
							// The downlink format is the top five bits of the first byte, so 0x8D
							// >> 3 gives 17.
							DF = (msg[i] >> 3);
						}
					}
					this.decoder.Process(msg, DF, logPrefix, color);
					index += msg.length;
					break; 
					}
				case '3': // long Mode-S packet (14 bytes)
					{
					// The check needs 21 bytes: 6 timestamp bytes, 1 signal byte and 14 message
					// bytes.
					if (index + 21 > end) { index = end; break; }
					index +=6; // skip over timestamp
					signalLevel = data[index++];
					int[] msg = new int[14];
					int DF = -1;
					for(int i = 0; i < msg.length; i++) 
					{
						msg[i] = data[index+i] & 0xff;
						if (i == 0) {
							DF = (msg[i] >> 3);
						}
					}
					this.decoder.Process(msg, DF, logPrefix, color);
					index += msg.length;
					break; 
					}
				default: break; 
				}
		}
		return result;
	}

	/**
	 * Status codes outside 0 to 5 give an empty string.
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
		default: break; 
		}
		return result;
	}
	
	/**
	 * An unlisted format gives "?", and formats 4/20 and 5/21 share a branch, with the status text
	 * appended.
	 */
	private String GetNameByDF(int df, int subtype) {
		String name = "?";
		switch(df) {			    	
		   case 0: name ="Short Air Surveillance"; break; 
		   case 4: 
		   case 20:name ="Altitude " + (df == 4?"Reply ":"Request ") + GetFlightStatus(subtype); break; 
		   case 5: 
		   case 21: name ="Identity " + (df == 5 ?"Reply ":"Request ") + GetFlightStatus(subtype); break; 
		   case 11: name ="All Call Reply"; break; 
		   case 16: name ="Long Air Surveillance"; break; 
		   case 17: name ="ADS-B message"; break;
		   case 19: name ="Military message"; break;
		   case 24: name ="Comm-C ELM"; break;  
		}
		return name;
	}
}
