package com.ralnevan.adsb_hub.domain.GDL90;

import java.io.ByteArrayOutputStream;

/**
 * The GDL90 frame check: CRC-16 with polynomial 0x1021 and initial value 0, computed over the
 * message ID and payload as the GDL 90 Data Interface Specification gives it.
 */
public class Crc
{
	private static final int[] table = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 8;
			for (int bit = 0; bit < 8; bit++)
			{
				crc = ((crc << 1) ^ ((crc & 0x8000) != 0 ? 0x1021 : 0)) & 0xFFFF;
			}
			table[i] = crc;
		}
	}

	private static int compute(byte[] data, int len)
	{
		int crc = 0;
		for (int i = 0; i < len; i++)
		{
			crc = table[crc >> 8] ^ ((crc << 8) & 0xFFFF) ^ (data[i] & 0xFF);
		}
		return crc;
	}

	/**
	 * True when the CRC of the first len bytes of msg equals crc.
	 */
	public static boolean checkCrc(byte[] msg, int len, int crc)
	{
		return compute(msg, len) == crc;
	}

	/**
	 * Appends the CRC (low byte first) to the message ID and payload, escapes every 0x7D and 0x7E
	 * as 0x7D followed by the byte XOR 0x20, and puts a 0x7E flag at each end.
	 */
	public static byte[] prepareMessage(byte[] data)
	{
		int crc = compute(data, data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 8);
		out.write(0x7E);
		for (int i = 0; i < data.length + 2; i++)
		{
			int b = i < data.length ? data[i] & 0xFF : (i == data.length ? crc & 0xFF : crc >> 8);
			if (b == 0x7D || b == 0x7E)
			{
				out.write(0x7D);
				b ^= 0x20;
			}
			out.write(b);
		}
		out.write(0x7E);
		return out.toByteArray();
	}
}
