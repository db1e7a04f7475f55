// Stand-in for the device platform's JMX plug-in base: registers the plug-in as an MBean under
// its key on the platform MBean server; shutdown takes the MBean and the extension of that key away.
package net.embr.dp.apicomp;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.ObjectName;

public class JmxPlugin
{
	private final String key;
	private final ObjectName name;

	public JmxPlugin(String key)
	{
		this.key = key;
		try
		{
			name = new ObjectName("net.embr:type=Plugin,name=" + key);
			ManagementFactory.getPlatformMBeanServer().registerMBean(this, name);
		}
		catch(JMException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void pluginsLoaded()
	{
	}

	public void shutdown()
	{
		try
		{
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
		}
		catch(JMException e)
		{
			throw new IllegalStateException(e);
		}
		ServerInfo.getInstance().unRegisterExtension(key);
	}
}
