// Stand-in for a device group of the device platform: the ids of its devices.
package net.embr.dp.apisrvint;

import java.util.Collection;

public class Group
{
	private final Collection<String> members;

	public Group(Collection<String> members)
	{
		this.members = members;
	}

	public Collection<String> getMembers()
	{
		return members;
	}
}
