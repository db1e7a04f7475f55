package com.pelviza.ws.main;

import net.embr.dp.api.Application;
import net.embr.dp.api.PluginModule;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.util.log.Log;

public class Startup implements Application, PluginModule
{
	private static final String PROPERTIES_FILE = "webservices.properties";
	/**
	 * Both registration in start and removal in shutdown use this name, so shutdown removes
	 * exactly the extension that start added.
	 */
	private static final String EXTENSION_NAME = "WebServices";
	
	/**
	 * @see net.embr.dp.api.Application#start()
	 */
	public void start ()
	{
		//load the properties
		loadProperties();
		
		//register this as an extension
		getServerInfo().registerExtension(getExtensionName(), this);
		
		//display a little start up message
		Log.log(this, "Started " + getExtensionName() + ".", 
			2, 66);
	}

	/**
	 * @see net.embr.dp.api.PluginModule#pluginsLoaded()
	 */
	public void pluginsLoaded ()
	{
	}

	/**
	 * Shutdown the plugin
	 * 
	 * @see com.pelviza.ws.main.PluginMBean#shutdown()
	 */
	public void shutdown ()
	{
		//unregister this as an extension
		getServerInfo().unRegisterExtension(getExtensionName());
	}
	
	//load the properties file
	private void loadProperties()
	{
		try 
		{
			// A failed load is only logged, so start still registers the extension and logs its
			// start message.
			getServerInfo().loadProperties(PROPERTIES_FILE);
		} 
		catch (ServerInfo.LoadPropertiesException lpe) 
		{
			Log.log(this, "Exception loading " + EXTENSION_NAME + 
				" properties: " + lpe.toString(), 
					4, 64);
		}
	}
	
	//get the name of this extension
	private String getExtensionName()
	{
		return EXTENSION_NAME;
	}
	
	//get a handle to the server info
	private ServerInfo getServerInfo()
	{
		// Looked up on every call and never kept in a field.
		return ServerInfo.getInstance();
	}
}
