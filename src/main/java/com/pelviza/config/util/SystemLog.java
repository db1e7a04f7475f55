package com.pelviza.config.util;

import org.apache.log4j.Logger;

/**
 * The system log of the configuration classes.
 */
public class SystemLog
{
	private static final Logger LOG = Logger.getLogger(SystemLog.class);

	public static void debug(String message)
	{
		// Written only when log4j's level for this class allows debug.
		LOG.debug(message);
	}
}
