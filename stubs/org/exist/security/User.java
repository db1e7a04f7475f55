// Stand-in for a user of the XML database.
package org.exist.security;

public class User
{
	private final String name;

	User(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
