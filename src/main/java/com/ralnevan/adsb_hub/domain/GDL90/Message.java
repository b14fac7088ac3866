package com.ralnevan.adsb_hub.domain.GDL90;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/*
 * Base class for the GDL90 messages.
 */
public abstract class Message
{
	private int mType=0;          // these type numbers *are* the 
	                              // message ID numbers.
	private long mTime=0;

	/**
	 * Construct a Message object.  This is an abstract class so you
	 * won't be using it unless you can get it from a subclasses.
	 * @param type the message number that helps determine the
	 *  semantics of the message bytes.
	 */
	public Message(int type)
	{
		mType = type;

		Calendar calendar = new GregorianCalendar();
		TimeZone mTimeZone = calendar.getTimeZone();
		int offset = mTimeZone.getRawOffset();
		mTime = System.currentTimeMillis() - offset;
	}

	/**
	 * Get the creation time of this message, shifted by the raw
	 * offset of the local time zone.
	 */
	public long getTime()
	{
		return mTime;
	}
	
	/**
	 * The method that all subclasses must implement.  This 
	 * method must decode the message packet and store details 
	 * as fields and values.  
	 * @param data the gdl90 message payload without the message ID
	 * byte and the CRC bytes.
	 */
	protected abstract void parse(byte[] data);

	/**
	 * Get the message ID number of this message.
	 * @return int a value from MessageType identifying the message type.
	 */
	public int getType()
	{
		return mType;
	}
}
