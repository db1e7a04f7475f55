// Stand-in for the device platform's plug-in interface: told when all plug-ins are loaded.
package net.embr.dp.api;

public interface PluginModule
{
	public void pluginsLoaded();
}
