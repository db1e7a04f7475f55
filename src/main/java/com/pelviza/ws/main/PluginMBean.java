package com.pelviza.ws.main;

import net.embr.dp.api.PluginModule;

/**
 * MBean Interface for JMX console
 * 
 */
public interface PluginMBean extends PluginModule
{
	/**
	 * Shutdown the plugin
	 * 
	 */
	public void shutdown ();
}
