/*
 * Turns one raw GDL90 frame into a parsed Message. buildMessage drops the first and last bytes of
 * the frame. process then undoes the 0x7d escaping and checks the trailing two-byte CRC. The first
 * remaining byte chooses the subclass, and the payload between it and the CRC goes to parse. The
 * result is null for short input, a CRC failure, or a type with no subclass here.
 */
package com.ralnevan.adsb_hub.domain.GDL90;

public class MessageFactory
{
	public static Message buildMessage(byte[] bufin, int len)
	{
		// Five bytes is the least that still leaves a type byte and two CRC bytes once the two
		// outer bytes are dropped.
		if (len < 5) return null;

		// Only bytes 1 through len-2 are kept, so the first and last frame bytes never reach
		// process.
		byte[] strp = new byte[len - 2];
		System.arraycopy(bufin, 1, strp, 0, len - 2);

		byte[] inbuf = process(strp);
		if (null == inbuf) return null;

		int type = inbuf[0] & 0xFF;
		// The payload leaves out the type byte and the two CRC bytes, so a 6-byte unescaped buffer
		// gives 3 payload bytes.
		byte[] data = new byte[inbuf.length - 3];
		System.arraycopy(inbuf, 1, data, 0, inbuf.length - 3);

		Message m = null;

		switch (type)
		{
			case MessageType.HEARTBEAT:
			{
				m = new HeartbeatMessage();
				break;
			}

			// These known types have no decoder here, so they yield null just like unknown IDs.
			case MessageType.UPLINK:
			case MessageType.OWNSHIP:
			case MessageType.OWNSHIP_GEOMETRIC_ALTITUDE:
			case MessageType.BASIC_REPORT:
			case MessageType.LONG_REPORT:
			case MessageType.DEVICE_REPORT:
			{
				break;
			}

			case MessageType.TRAFFIC_REPORT:
			{
				m = new TrafficReportMessage();
				break;
			}

			default:
			{
				m = null;
				break;
			}
		}

		if (null != m) m.parse(data);

		return m;
	}

	private static byte[] process(byte[] msg)
	{
		int j = 0;
		int len = msg.length;
		byte[] msgCrc = new byte[len];
		for (int i = 0; i < len; i++)
		{
			// 0x7d is the escape byte, the next byte is XORed with 0x20
			if (msg[i] == 0x7d)
			{
				// A 0x7d at the very end has nothing after it to unescape, so the loop stops and
				// the byte is dropped.
				if (++i >= len) break;

				byte msgChar = (byte)(msg[i] ^ 0x20);
				msgCrc[j] = msgChar;
			}
			else
			{
				msgCrc[j] = msg[i];
			}
			j++;
		}

		if (j < 2) return null;
		int msb = msgCrc[j-1] & 0xFF;
		int lsb = msgCrc[j-2] & 0xFF;
		// The CRC is stored low byte first, so trailing bytes 0x34 then 0x12 give 0x1234.
		int inCrc = (msb << 8) + lsb;
		if (!Crc.checkCrc(msgCrc, j-2, inCrc))
		{
			System.out.println("CRC failed");
			return null;
		}

		// This trims the result to j, which is one byte shorter than the input for each escape
		// removed.
		byte[] ret = new byte[j];
		System.arraycopy(msgCrc, 0, ret, 0, j);

		return ret;
	}
}
