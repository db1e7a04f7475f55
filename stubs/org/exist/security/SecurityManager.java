// Stand-in for the XML database's users: "admin" and those added by the platform.
package org.exist.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityManager
{
	private final Map<String, User> users = new ConcurrentHashMap<String, User>();

	public SecurityManager()
	{
		addUser("admin");
	}

	public User getUser(String name)
	{
		return users.get(name);
	}

	public User addUser(String name)
	{
		return users.computeIfAbsent(name, User::new);
	}
}
