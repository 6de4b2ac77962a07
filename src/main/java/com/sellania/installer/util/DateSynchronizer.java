/*
 * Measures once how far the server's clock is from the local clock, and uses that offset to give a
 * server-aligned "now". The single instance is created lazily on the first getInstance call. Only
 * that first call's connection is used; later calls return the same instance and ignore their
 * argument. If the server time cannot be read, the offset stays 0 and getDate returns plain local
 * time.
 */
package com.sellania.installer.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DateTimeConverter;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateSynchronizer
{

	private static final Logger LOG = LoggerFactory.getLogger(DateSynchronizer.class);

	private long systemoffset = 0;

	private static DateSynchronizer instance;

	private DateSynchronizer(AS400 connection)
	{
		DateTimeConverter converter = new DateTimeConverter(connection);
		// With the *CURRENT format the converter returns the server's current date and time, so an
		// empty data array is passed.
		byte[] data = new byte[0];
		try
		{
			Date serverdate = converter.convert(data, "*CURRENT");
			Date localdate = Calendar.getInstance().getTime();

			long servertime = serverdate.getTime();
			long currenttime = localdate.getTime();

			// Positive means the server is ahead. For example, server 10:00:05.000 and local
			// 10:00:00.000 give +5000 ms.
			systemoffset = servertime - currenttime;

		}
		catch (Exception e)
		{
			LOG.error("Could not convert time - continue without time offset", e);
		}

	}

	public static DateSynchronizer getInstance(AS400 connection)
	{

		// The check is not synchronized, so concurrent first calls could each build an instance.
		if (instance == null)
		{
			instance = new DateSynchronizer(connection);
		}

		return instance;

	}

	public long getOffset()
	{
		return systemoffset;
	}

	public Date getDate()
	{
		// The offset is applied to the current local time on each call, not to the time captured
		// when the instance was built.
		return new Date(System.currentTimeMillis() + systemoffset);
	}

}
