/*
 * Exposes a JmxPlugin as the MBean PluginMBean declares; inherited methods implement it.
 */
package com.pelviza.ws.main;

import net.embr.dp.apicomp.JmxPlugin;

/**
 * Implements the MBean Interface
 * 
 */
public class Plugin extends JmxPlugin implements PluginMBean
{
	public Plugin (String key)
	{
		// Passes the key unchanged to JmxPlugin.
		super(key);
	}
	
	
}
