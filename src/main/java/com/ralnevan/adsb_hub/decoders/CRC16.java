/*
 * Computes a bitwise, MSB-first 16-bit CRC. The caller sets the start value and polynomial with
 * reset, feeds bytes through compute, and reads the result whole or as two bytes.
 */
package com.ralnevan.adsb_hub.decoders;

/**
 * Implements a programmable 16 bit CRC algorithm.
 */
public final class CRC16  {
	private int value;
	private int poly = 0;
	
	public CRC16 () {
		value = 0;
	}
	
	public void reset(int init, int p) {  
		value = init & 0xffff;
		poly = p & 0xffff;
	}
	
	public int getMSB() { 
		return (value >>> 8) & 0xff;
	}

	public int getLSB() { 
		return value & 0xff;
	}
	
	public int getCRC() { 
		return value & 0xffff;
	}
	
	public void compute(int v) {  
		int val = v & 0xff;
		for(int i = 0; i < 8; i++)
		{
			// Bit 15 of top is the next data bit XORed with the register's top bit; when it is
			// set, the polynomial is applied.
			int        top = (val << 8 ^ value) & 0xFFFF;
			val <<= 1;
			// The register can grow past 16 bits, but each getter masks it back to 16 bits.
			value <<= 1;
			if ((top & 0x8000) != 0) value ^= poly;
		}
	}
}
