// Stand-in for the XML database's request descriptor: no path mappings, no request logging.
package org.exist.http;

import javax.servlet.http.HttpServletRequest;

public class Descriptor
{
	private static final Descriptor INSTANCE = new Descriptor();

	public static Descriptor getDescriptorSingleton()
	{
		return INSTANCE;
	}

	public String mapPath(String path)
	{
		return path;
	}

	/**
	 * Fixed at false in this stub, unlike eXist, which takes it from its descriptor configuration.
	 */
	public boolean allowRequestLogging()
	{
		return false;
	}

	public void doLogRequestInReplayLog(HttpServletRequest request)
	{
	}
}
