// Stand-in for the device platform's log: writes each line to log4j under its source's class.
package net.embr.util.log;

import org.apache.log4j.Logger;

public class Log
{
	public static void log(Object source, String message, int level, int category)
	{
		Logger.getLogger(source instanceof Class ? (Class<?>) source : source.getClass()).info(message);
	}
}
