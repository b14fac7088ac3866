/*
 * Builds and reads the 28-byte GDL90 traffic report. generate packs an Airplane's last-known
 * values into big-endian fields after the message ID byte. parse reads offsets one lower than
 * generate writes, so it expects the bytes after the ID. Positions are 24-bit fractions of 180
 * degrees, altitude is 25-foot steps offset by 1000 feet, and vertical rate is in 64 ft/min steps.
 */
package com.ralnevan.adsb_hub.domain.GDL90;

import com.ralnevan.adsb_hub.domain.Airplane;

/**
 * GDL90 traffic report (message ID 20) for one airplane.
 */
public class TrafficReportMessage extends Message
{
	public int alertStatus;
	public int addressType;
	public int address;
	public double latitude;
	public double longitude;
	// feet, or -1 when invalid
	public int altitude;
	public int misc;
	public int nic;
	public int nacp;
	// knots
	public int horizontalVelocity;
	// feet per minute
	public int verticalVelocity;
	// degrees
	public double track;
	public int emitterCategory;
	public String callSign;
	public int emergencyCode;

	public TrafficReportMessage()
	{
		super(MessageType.TRAFFIC_REPORT);
	}

	/**
	 * The 28-byte traffic report: no alert, ADS-B with ICAO address, airborne when the altitude
	 * is above 0, true track, NIC and NACp 8, no emitter category.
	 */
	public static byte[] generate(Airplane a)
	{
		byte[] r = new byte[28];
		r[0] = (byte)MessageType.TRAFFIC_REPORT;
		r[1] = 0;
		put24(r, 2, a.getIcao());
		// Scales degrees to 2^23/180 units, e.g. 45 gives 0x200000. A negative value keeps its
		// two's complement low 24 bits in put24.
		put24(r, 5, (int)Math.round(a.getLatitude() * 0x800000 / 180.0));
		put24(r, 8, (int)Math.round(a.getLongitude() * 0x800000 / 180.0));
		// For example, 35000 ft gives 36000/25 = 1440. The cap of 0xFFE keeps clear of 0xFFF,
		// which parse reads as invalid.
		int alt = Math.max(0, Math.min(0xFFE, (a.getAltitude() + 1000) / 25));
		int misc = (a.getAltitude() > 0 ? 0x08 : 0) | 0x01;
		r[11] = (byte)(alt >> 4);
		r[12] = (byte)(((alt & 0x0F) << 4) | misc);
		r[13] = (byte)0x88;
		int h = Math.max(0, Math.min(0xFFE, a.getSpeed()));
		// Masking to 12 bits stores two's complement, e.g. -640 ft/min gives -10, written as
		// 0xFF6.
		int v = Math.round(a.getVerticalSpeed() / 64.0f) & 0xFFF;
		r[14] = (byte)(h >> 4);
		r[15] = (byte)(((h & 0x0F) << 4) | (v >> 8));
		r[16] = (byte)(v & 0xFF);
		// For example, 90 degrees gives 64. A heading of 360 gives 256, which wraps to 0 in the
		// byte.
		r[17] = (byte)Math.round(a.getHeading() * 256 / 360.0);
		r[18] = 0;
		// Padding or truncating to exactly 8 characters keeps charAt below in range.
		String call = String.format("%-8.8s", a.getFlightNumber() == null ? "" : a.getFlightNumber());
		for (int i = 0; i < 8; i++) r[19 + i] = (byte)call.charAt(i);
		int emergency = 0;
		switch (a.getSquawk())
		{
			case 7500: emergency = 5; break; // unlawful interference
			case 7600: emergency = 4; break; // no communication
			case 7700: emergency = 1; break; // general emergency
		}
		r[27] = (byte)(emergency << 4);
		return r;
	}

	private static void put24(byte[] r, int index, int value)
	{
		r[index] = (byte)(value >> 16);
		r[index + 1] = (byte)(value >> 8);
		r[index + 2] = (byte)value;
	}

	private static int get24(byte[] data, int index)
	{
		return ((data[index] & 0xFF) << 16) | ((data[index + 1] & 0xFF) << 8) | (data[index + 2] & 0xFF);
	}

	/**
	 * A 24-bit two's complement fraction of 180 degrees.
	 */
	private static double degrees(int value)
	{
		// Sign-extends bit 23, e.g. 0xC00000 becomes -0x400000, which is -90 degrees.
		if ((value & 0x800000) != 0) value -= 0x1000000;
		return value * 180.0 / 0x800000;
	}

	@Override
	protected void parse(byte[] data)
	{
		alertStatus = (data[0] & 0xF0) >> 4;
		addressType = data[0] & 0x0F;
		address = get24(data, 1);
		latitude = degrees(get24(data, 4));
		longitude = degrees(get24(data, 7));
		int alt = ((data[10] & 0xFF) << 4) | ((data[11] & 0xF0) >> 4);
		altitude = alt == 0xFFF ? -1 : alt * 25 - 1000;
		misc = data[11] & 0x0F;
		nic = (data[12] & 0xF0) >> 4;
		nacp = data[12] & 0x0F;
		horizontalVelocity = ((data[13] & 0xFF) << 4) | ((data[14] & 0xF0) >> 4);
		int v = ((data[14] & 0x0F) << 8) | (data[15] & 0xFF);
		if ((v & 0x800) != 0) v -= 0x1000;
		verticalVelocity = v * 64;
		track = (data[16] & 0xFF) * 360.0 / 256;
		emitterCategory = data[17] & 0xFF;
		callSign = new String(data, 18, 8).trim();
		emergencyCode = (data[26] & 0xF0) >> 4;
	}
}
