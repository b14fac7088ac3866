package com.ralnevan.adsb_hub.decoders;

import com.ralnevan.adsb_hub.interfaces.IAirplaneController;
import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;

/**
 * Reads the BaseStation raw data format: DLE STX, a packet type, the data with every 0x10
 * doubled, DLE ETX, then the CRC high and low bytes.
 */
public class SBSBinary implements IBinaryProcessor {
	static Logger log = null;
	
	private ModeS decoder;
	
	public SBSBinary(IAirplaneController airplaneController) {
		decoder = new ModeS(airplaneController);
		if (System.getProperty("logfile.name") != null) {
			try
			{
				log = Logger.getLogger(SBSBinary.class.getSimpleName());
			}
			catch(Exception ex)
			{
				System.out.println("Logger exception: " + ex.getMessage());
			}		 
		} else {
			System.out.println("[SBSBinary] Logger disabled, try -Dlogfile.name=adsb_hub.log to activate");
		}
	}
	
	@Override
	public boolean Process(byte[] data, int offset, int length, String logPrefix, String color) {
		boolean result = false;
		int index = offset;
		int end = Math.min(offset + length, data.length);
		while (index + 1 < end) {
			// DLE STX starts a packet
			if (data[index] != 0x10 || data[index + 1] != 0x02) { index++; continue; }
			index += 2;
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			boolean complete = false;
			while (index + 1 < end) {
				if (data[index] == 0x10) {
					// a doubled DLE is one 0x10 byte, DLE ETX ends the data
					if (data[index + 1] == 0x10) { packet.write(0x10); index += 2; continue; }
					if (data[index + 1] == 0x03) { index += 2; complete = true; }
					break;
				}
				packet.write(data[index++]);
			}
			// An incomplete packet at the end of the chunk is dropped.
			if (!complete || index + 2 > end) break;
			int crc = ((data[index] & 0xff) << 8) | (data[index + 1] & 0xff);
			index += 2;
			byte[] p = packet.toByteArray();
			CRC16 crc16 = new CRC16();
			crc16.reset(0, 0x1021);
			for (byte b : p) crc16.compute(b);
			// type, one unused byte, a 3-byte timestamp, then the Mode-S message: 14 bytes for
			// ADS-B and Mode-S long packets, 7 for a short one
			int[] msg = new int[p.length > 0 && (p[0] == 0x01 || p[0] == 0x05) ? 14 : 7];
			if (crc16.getCRC() != crc || p.length != msg.length + 5) continue;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < msg.length; i++) {
				msg[i] = p[5 + i] & 0xff;
				sb.append(String.format("%02X", msg[i]));
			}
			if (log != null) log.debug(sb.toString());
			this.decoder.Process(msg, msg[0] >> 3, logPrefix, color);
			result = true;
		}
		return result;
	}
}
