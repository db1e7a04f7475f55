/*
 * Checks Startup's lifecycle after the properties are cleared. start must register the instance as
 * the WebServices extension and fill in a send-message queue size of 6000. shutdown must remove
 * the extension. After a restart, the JMX plugin bean's shutdown operation must do the same and
 * also unregister the bean.
 */
package com.pelviza.ws.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelviza.ws.HostFixture;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.util.PropertiesManager;

import org.junit.Test;

public class StartupTest
{
	@Test
	public void startRegistersAndShutdownTakesAway() throws Exception
	{
		HostFixture.port();
		// Clearing first means the 6000 checked below must come from start, not from earlier
		// settings.
		PropertiesManager.getInstance().clear();
		Startup startup = new Startup();
		startup.start();
		assertTrue(ServerInfo.getInstance().getExtension("WebServices") instanceof Startup);
		assertEquals("6000", PropertiesManager.getInstance().getProperty("server.sendMessage.queueSize", null));
		startup.shutdown();
		assertNull(ServerInfo.getInstance().getExtension("WebServices"));

		// The same instance is started again, so that shutting down through JMX is tested
		// separately from shutdown().
		startup.start();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName plugin = new ObjectName("net.embr:type=Plugin,name=WebServices");
		server.invoke(plugin, "shutdown", null, null);
		assertNull(ServerInfo.getInstance().getExtension("WebServices"));
		assertFalse(server.isRegistered(plugin));
	}
}
