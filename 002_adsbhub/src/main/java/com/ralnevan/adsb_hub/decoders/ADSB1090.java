package com.ralnevan.adsb_hub.decoders;

import com.ralnevan.adsb_hub.StatManager;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class ADSB1090 implements IBinaryProcessor {

	static Logger log = null;
	
	private ModeS decoder;
	
	public ADSB1090(IAirplaneController airplaneController) {
		decoder = new ModeS(airplaneController);
		if (System.getProperty("logfile.name") != null) {
			try
			{
				log = Logger.getLogger(ADSB1090.class.getSimpleName());
			}
			catch(Exception ex)
			{
				System.out.println("Logger exception: " + ex.getMessage());
			}		 
		} else {
			System.out.println("[ADSB1090] Logger disabled, try -Dlogfile.name=adsb_hub.log to activate");
		}
	}

	@Override
	public boolean Process(byte[] data, int offset, int length, String logPrefix, String color) {
		boolean result = false;
		// Buffers under 240 bytes return at once. The scan below needs more than 480 bytes (over
		// 240 I/Q samples) to test any position.
		if (length < 240) return false;

		long TotalSpy = System.currentTimeMillis();
		
		if ((length % 2) == 1) length--;
		long[] Levels = new long[length / 2];
		Arrays.fill(Levels, 0);
		
		StringBuilder sb = new StringBuilder();
		
		for(int k = 0; k < length; k += 2)
		{
			// hm.. suprisly enough this is a linear AM
			int s1 = (data[k] & 0xff) - 127; // I Value
			int s2 = (data[k + 1] & 0xff) - 127; // Q   
			// Magnitude of the centred I/Q pair, e.g. bytes 255 and 127 give s1 = 128, s2 = 0,
			// level 128.
			Levels[k/2] = Math.round(Math.sqrt(s1 * s1 + s2 * s2));
		}

		// Each candidate spans 240 samples: 16 for the preamble and 112 bits at two samples each.
		// Stopping 240 short keeps i + 239 inside Levels.
		for(int i = 0; i <Levels.length - 240; i++)
		{
			// Work out pulse levels
			boolean success = true;
			// Preamble shape: samples 0, 2, 7 and 9 must be peaks above their neighbours, and 4 to
			// 6 must stay below sample 0.
			if ((Levels[i] <= Levels[i + 1]) || (Levels[i + 1] >= Levels[i + 2]) || (Levels[i + 2] <= Levels[i + 3]) || (Levels[i + 3] >= Levels[i]) || 
				  (Levels[i + 4] >= Levels[i]) || (Levels[i + 5] >= Levels[i]) || (Levels[i + 6] >= Levels[i]) ||
				  (Levels[i + 7] <= Levels[i + 8]) || (Levels[i + 8] >= Levels[i + 9]) || (Levels[i + 9] <= Levels[i + 6])
				) success = false;

			// High Pulses
			long high = (Levels[i] + Levels[i + 2] + Levels[i + 7] + Levels[i + 9]) / 6;

			// Check the Highs and Low !!!
			if (!((Levels[i + 4] >= high) || (Levels[i + 5] >= high)))	{}
			else success = false;
			// Samples 11 to 14 fall in the quiet gap before the data and must all stay under the
			// threshold.
			if (!((Levels[i + 11] >= high) || (Levels[i + 12] >= high) || (Levels[i + 13] >= high) || (Levels[i + 14] >= high))) {}
			else success = false;
					
			if (success) {																// All Good
				int offset1 = i + 16; // Now at the beginning of the data block
				byte[] dataX = new byte[112];
				
				boolean notBad = true;
				// Each bit is two samples, and a higher first half means 1. A tie in the first 56
				// bits drops the candidate. Later ties store 2, which is added into the byte value
				// unchanged.
				for(int j = 0; j < 224; j += 2) {// Data block Samples
					long lbit = Levels[offset1 + j];
					long hbit = Levels[offset1 + j + 1];

					long hdelta = lbit - hbit;
					if (hdelta < 0) hdelta = -hdelta;

					if ((lbit != hbit)) {
						if (lbit > hbit) dataX[j/2] = 1; else dataX[j/2] = 0;
					} else {
						if (j < 112) {
							notBad = false; 
							break;
						} else  dataX[j/2] = 2;
					}
				}
				if (notBad) {
					sb.append(String.format("FOUND[%d]: ", i));
					int DF = -1;
					int len = 112;
					int[] msg = null;
					for(int k =0; k < len; k +=8) {
						// Packs eight bits MSB first into one byte value.
						int v = (dataX[k] << 7) + (dataX[k+1] <<6) + (dataX[k+2] << 5) + (dataX[k+3] << 4) + (dataX[k+4] << 3) + (dataX[k+5] << 2) + (dataX[k+6] << 1) + dataX[k+7];
						if (k == 0) {
							// DF is the top five bits of the first byte. It sets len to 56 or 112,
							// so short frames stop after 7 bytes.
							DF = (v >> 3);
							byte subtype = (byte) (v & 7);
							len = GetMessageLength(DF);
							msg = new int[len/8];
							sb.append(String.format("{%d:%d:%s} ", DF, subtype, GetNameByDF(DF, subtype)));					
						}
						sb.append(String.format("%02X ", v));
						msg[k/8] = v;
					}
					this.decoder.Process(msg, DF, logPrefix, color);
					sb.append("\r\n");
				}
			}
		}
		
		long time = System.currentTimeMillis() - TotalSpy;
		StatManager.getInstance().Add("Process_Buffer (ms)", time);
		StatManager.getInstance().Add("Buffer_Length", length);

		String message = sb.toString();
		if (log != null && message.length() > 0)
			log.debug(message);
		
		return result;
	}
	
	private static boolean[] preamble = {true, false, true, false, false, false, false, true, false, true, false, false, false, false, false, false};

	private int GetMessageLength(int type) {
		// DF 16, 17, 19, 20 and 21 are 112-bit frames, and every other DF is 56 bits.
		if ((type == 16) || (type == 17) || (type == 19) || (type == 20) || (type == 21)) return 112; else return 56;
	}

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
		   case 24: name ="Comm-C ELM"; break;  
		}
		return name;
	}
}
