/*
 * Formats a microsecond timestamp, shifted by the configured millisecond epoch offset (zero if
 * missing or unparsable), as a date-time string.
 */
package configgui.java.util;

import configgui.java.Rcc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BpiUtil
{
	public static String timeconvert_us(long raw_us)
	{
		long epochOffset = 0;

		try
		{
			epochOffset = Long.parseLong(Rcc.configuration.getConfigEntry("timeepochoffset[ms]"));
		}
		catch (Exception e)
		{
			epochOffset = 0;
		}

		DateFormat simple = new SimpleDateFormat("dd MMM yyyy HH:mm:ss:SSS");
		Date result = new Date(raw_us/1000 + epochOffset);
		// The millisecond digits are followed by the last three microsecond digits, e.g. 1234567
		// µs gives "…:234567".
		return String.format("%s%03d", simple.format(result), raw_us % 1000);
	}

}
