package com.ralnevan.adsb_hub.domain.GDL90;

/**
 * GDL90 heartbeat (message ID 0): two status bytes, the seconds since 0000Z and the message
 * counts.
 */
public class HeartbeatMessage extends Message
{
	public int status1;
	public int status2;
	// seconds since 0000Z
	public int timestamp;

	public HeartbeatMessage()
	{
		super(MessageType.HEARTBEAT);
	}

	/**
	 * The 7-byte heartbeat for now: UAT initialized, UTC OK, no message counts.
	 */
	public static byte[] generate()
	{
		int seconds = (int)((System.currentTimeMillis() / 1000) % 86400);
		return new byte[] {
			(byte)MessageType.HEARTBEAT,
			0x01,
			// bit 7 is bit 16 of the timestamp, bit 0 is UTC OK
			(byte)(((seconds >> 9) & 0x80) | 0x01),
			(byte)(seconds & 0xFF),
			(byte)((seconds >> 8) & 0xFF),
			0,
			0
		};
	}

	@Override
	protected void parse(byte[] data)
	{
		status1 = data[0] & 0xFF;
		status2 = data[1] & 0xFF;
		timestamp = ((status2 & 0x80) << 9) | ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
	}
}
