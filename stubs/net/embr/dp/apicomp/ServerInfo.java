// Stand-in for the device platform's server: its extensions by name, and loading properties
// files from the class path into the PropertiesManager.
package net.embr.dp.apicomp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.embr.util.PropertiesManager;

public class ServerInfo
{
	private static final ServerInfo INSTANCE = new ServerInfo();
	private final Map<String, Object> extensions = new ConcurrentHashMap<String, Object>();

	public static class LoadPropertiesException extends Exception
	{
		public LoadPropertiesException(String message)
		{
			super(message);
		}
	}

	public static ServerInfo getInstance()
	{
		return INSTANCE;
	}

	public void registerExtension(String name, Object extension)
	{
		extensions.put(name, extension);
	}

	public Object getExtension(String name)
	{
		return extensions.get(name);
	}

	public void unRegisterExtension(String name)
	{
		extensions.remove(name);
	}

	public void loadProperties(String name) throws LoadPropertiesException
	{
		try(InputStream in = ServerInfo.class.getClassLoader().getResourceAsStream(name))
		{
			if(in == null)
				throw new LoadPropertiesException(name + " not found");
			PropertiesManager.getInstance().load(in);
		}
		catch(IOException e)
		{
			throw new LoadPropertiesException(e.toString());
		}
	}
}
