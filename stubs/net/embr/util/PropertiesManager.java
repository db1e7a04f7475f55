// Stand-in for the device platform's settings: the properties files loaded through ServerInfo.
package net.embr.util;

import java.util.Properties;

public class PropertiesManager extends Properties
{
	private static final PropertiesManager INSTANCE = new PropertiesManager();

	public static PropertiesManager getInstance()
	{
		return INSTANCE;
	}
}
