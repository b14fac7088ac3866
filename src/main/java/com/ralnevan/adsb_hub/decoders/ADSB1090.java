package com.ralnevan.adsb_hub.decoders;

import com.ralnevan.adsb_hub.StatManager;
import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class ADSB1090 implements IBinaryProcessor {
	static Logger log = null;
	private static boolean[] preamble = {
		true, false, true, false, 
		false, false, false, true,
		false, true, false, false,
		false, false, false, false
	};
	// ModeS decoder
	private ModeS decoder;
	
	public ADSB1090(IAirplaneController airplaneController) {
		decoder = new ModeS(airplaneController);
		if(System.getProperty("logfile.name") != null) {
			try {
				log = Logger.getLogger("ADSB1090");
			} catch (Exception ex) {
				System.out.println("Logger exception: " + ex.getMessage());
			}
		} else System.out.println("[ADSB1090] Logger disabled, try -Dlogfile.name=adsb_hub.log to activate");
	}
	
	public boolean Process(byte[] data, int offset, int length, String logPrefix, String color) { 
		boolean result = false;
		// Buffers under 240 bytes are rejected before any scan.
		if(length < 240) return false;
		long startTime = System.currentTimeMillis();
		if(length % 2 == 1) length--;
		// Magnitude buffer samples or points
		long[] levels = new long[length / 2];
		Arrays.fill(levels, 0);
		// Build magnitude buffer from I/Q pairs
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < length; k+=2) {
			// Unsigned bytes are centred on 127, so 0xFF gives 128 and 0x00 gives -127.
			int s1 = (data[k] & 0xFF) - 127;
			int s2 = (data[k + 1] & 0xFF) - 127;
			// Magnitude of the I/Q vector, e.g. s1=3 and s2=4 give 5.
			levels[k / 2] = Math.round(Math.sqrt(s1 * s1 + s2 * s2));
		}
		// Check for preamble and decode the following packet to detect DF types
		for (int i = 0; i < (levels.length - 240); i++) {
			// The scan stops 240 samples before the end so that 16 preamble samples plus 224 data
			// samples stay in bounds (i+239 is the highest index read).
			boolean success = true;
			// By the preamble rules define SOM ( start of modulated message ) 			
			// First check single preamble
			if (!((levels[i] > levels[i + 1]) &&
				 (levels[i + 1] < levels[i + 2]) &&
				 (levels[i + 2] > levels[i + 3]) &&
				 (levels[i + 3] < levels[i]) &&
				 (levels[i + 4] < levels[i]) &&
				 (levels[i + 5] < levels[i]) &&
				 (levels[i + 6] < levels[i]) &&
				 (levels[i + 7] > levels[i + 8]) &&
				 (levels[i + 8] < levels[i + 9]) &&
				 (levels[i + 9] > levels[i + 6]))) success = false;
			// Then second part
			long high = (levels[i] + levels[i + 2] + levels[i + 7] + levels[i + 9]) / 6;
			// The threshold is the sum of the four pulse peaks divided by 6, e.g. peaks of 60 each
			// give 40. Gap samples must stay below it.
			if (!((levels[i + 4] < high) &&
				 (levels[i + 5] < high))) success = false;
			// We didn't check all "zero" bits between "one" bits, but looks ok
			// There is preamble in bits frame
			if (!((levels[i + 11] < high) &&
				 (levels[i + 12] < high) &&
				 (levels[i + 13] < high) &&
				 (levels[i + 14] < high))) success = false;
			if (success) {
				int j;
				// Data starts right after the 16-sample preamble.
				int offset1 = i + 16;
				int k;
				// it means first preamble found
				boolean notBad = true;
				// Demodulated bits
				byte[] dataX = new byte[112];
				// Each bit is a pair of samples
				for (j = 0; j < 224; j += 2) {
					// In a sample pair, a stronger first half is a 1. Equal halves in the first 56
					// bits reject the frame. In the last 56 bits they are stored as 2.
					long lbit = levels[offset1 + j];
					long hbit = levels[offset1 + j + 1];
					long hdelta = lbit - hbit;
					if (hdelta < 0) hdelta = -hdelta;
					if (lbit == hbit) {
						// Decoding error found, data rejected
						if (j < 112) {
							notBad = false;
							break;
						} else {
							// Ambiguous bit
							dataX[j / 2] = 2;
						}
					} else if (lbit > hbit) {
						// Got pulse
						dataX[j / 2] = 1;
					} else {
						// Got no pulse
						dataX[j / 2] = 0;
					}
				}
				// MAIN decoder
				// Output packet if no decoding errors
				if (notBad) {
					sb.append(String.format("FOUND[%d]: ", i));
					int DF = -1;
					// 112 only starts the loop. After the first byte, the length derived from the
					// DF replaces it, so short frames stop after 56 bits.
					int len = 112;
					int[] msg = null;
					// Pack bits into bytes
					for (k = 0; k < len; k += 8) {
						// Bits are packed MSB first, eight per byte.
						int v = ((dataX[k] << 7) +
							((dataX[k + 1]) << 6) +
							((dataX[k + 2]) << 5) +
							((dataX[k + 3]) << 4) +
							((dataX[k + 4]) << 3) +
							((dataX[k + 5]) << 2) +
							((dataX[k + 6]) << 1) +
							(dataX[k + 7]));
						if(k == 0) {
							// DF is the top 5 bits of the first byte, e.g. 0x8D gives DF 17 and
							// subtype 5.
							DF = v >> 3;
							byte subtype = (byte)(v & 0x7);
							len = GetMessageLength(DF);
							// msg holds 7 or 14 bytes and is allocated at k == 0, before any store
							// below.
							msg = new int[len / 8];
							String s = String.format("{%d:%d:%s} ", DF, subtype, GetNameByDF(DF, subtype));
							sb.append(s);
						}
						sb.append(String.format("%02X ", v));
						msg[k / 8] = v;
					}
					decoder.Process(msg, DF, logPrefix, color);
					sb.append("\r\n");
				}
			}
		}
		long time = System.currentTimeMillis() - startTime;
		// Timing and buffer size go to the shared statistics on every call, even when no frame was
		// found.
		StatManager.getInstance().Add("Process_Buffer (ms)", time);
		StatManager.getInstance().Add("Buffer_Length", length);
		String message = sb.toString();
		if(log != null && message.length()>0) { 
			log.debug(message);
		}
		return result;
	}

	/**
	 * DF 16 and above (first bit set) are long 112-bit frames. Every other DF is 56 bits.
	 */
	private int GetMessageLength(int type) {
		return (type >= 16) ? 112 : 56;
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
		}
		return result;
	}

	/**
	 * Unknown DFs are named "?". DF 4, 5, 20 and 21 append the flight status taken from the low 3
	 * bits.
	 */
	private String GetNameByDF(int df, int subtype) {
		String name = "?";
		switch(df) {
		case 0: name = "Short Air Surveillance"; break;
		case 4:
		case 20: name = "Altitude " + (df == 4 ? "Reply " : "Request ") + GetFlightStatus(subtype); break;
		case 5:
		case 21: name = "Identity " + (df == 5 ? "Reply " : "Request ") + GetFlightStatus(subtype); break;
		case 11: name = "All Call Reply"; break;
		case 16: name = "Long Air Surveillance"; break;
		case 17: name = "ADS-B message"; break;
		case 22: name = "Military"; break;
		case 24: name = "Comm-C ELM"; break;
		}
		return name;
	}
}
