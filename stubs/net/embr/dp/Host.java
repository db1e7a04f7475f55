// Stand-in for the device platform host: loads its data from stubs/host.properties (or the file
// of the system property "host.properties"), starts the plug-in as the platform does, registers
// its MBean, and serves its servlets in Jetty, with BASIC authentication in the realm "exist",
// on the port of the system property "port" (8080).
package net.embr.dp;

import com.pelviza.ws.http.servlets.SciServlet;
import com.pelviza.ws.http.servlets.XmlRestServlet;
import com.pelviza.ws.main.Plugin;
import com.pelviza.ws.main.Startup;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.Administrator;
import net.embr.dp.apisrvint.Group;
import net.embr.dp.apisrvint.GroupManager;
import net.embr.dp.db.ConfigDB;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;

public class Host
{
	public static void main(String[] args) throws Exception
	{
		start(Integer.getInteger("port", 8080)).join();
	}

	/**
	 * Properties: user.NAME = PASSWORD ADMIN_SPACE, group.PATH/ = DEVICE..., device.ID = connected|disconnected.
	 * A group holds its own devices and those of the groups under it.
	 */
	public static Server start(int port) throws Exception
	{
		Properties host = new Properties();
		try(InputStream in = new FileInputStream(System.getProperty("host.properties", "stubs/host.properties")))
		{
			host.load(in);
		}
		UserStore users = new UserStore();
		Map<String, Group> groups = new TreeMap<String, Group>();
		for(String key : host.stringPropertyNames())
		{
			String[] value = host.getProperty(key).trim().split("\\s+");
			String name = key.substring(key.indexOf('.') + 1);
			if(key.startsWith("user."))
			{
				users.addUser(name, new Password(value[0]), new String[] { "user" });
				ConfigDB.ADMINISTRATORS.put(name, new Administrator(value.length > 1 ? value[1] : ""));
			}
			else if(key.startsWith("device."))
				ConfigDB.DEVICES.put(name, "connected".equals(value[0]));
			else if(key.startsWith("group."))
				groups.put(name, new Group(new TreeSet<String>()));
		}
		for(String path : groups.keySet())
		{
			for(String other : groups.keySet())
			{
				if(other.startsWith(path))
					groups.get(path).getMembers().addAll(Arrays.asList(host.getProperty("group." + other).trim().split("\\s+")));
			}
		}
		ServerInfo.getInstance().registerExtension("GroupManager", new GroupManager(groups));

		Startup startup = new Startup();
		startup.start();
		startup.pluginsLoaded();
		new Plugin("WebServices");

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
		context.setResourceBase("src/main/webapp");
		ServletHolder rest = context.addServlet(XmlRestServlet.class, "/rest/*");
		rest.setInitParameter("configuration", "conf.xml");
		rest.setInitParameter("basedir", "WEB-INF");
		rest.setInitParameter("start", "true");
		rest.setInitOrder(1);
		context.addServlet(SciServlet.class, "/sci");

		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
		constraint.setAuthenticate(true);
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec("/*");
		mapping.setConstraint(constraint);
		HashLoginService login = new HashLoginService("exist");
		login.setUserStore(users);
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(login);
		security.addConstraintMapping(mapping);
		context.setSecurityHandler(security);

		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}
}
