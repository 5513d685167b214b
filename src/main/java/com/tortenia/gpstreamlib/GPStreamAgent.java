/*
 * Declares OpenStatus, the possible results of opening a stream device, each carrying the fixed
 * int code from 0 to 4 that getValue returns.
 */
package com.tortenia.gpstreamlib;

public class GPStreamAgent
{
	/** The outcome of opening a stream device. */
	public enum OpenStatus
	{
		CONNECTED(0),
		REQUESTING_PERMISSION(1),
		NO_ACCESSORY(2),
		NO_PARCEL(3),
		UNKNOWN_ACCESSORY(4);

		private final int mValue;

		OpenStatus(int value)
		{
			mValue = value;
		}

		public int getValue()
		{
			return mValue;
		}
	}
}
