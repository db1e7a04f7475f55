// Stand-in for the device platform's "GroupManager" extension: groups by path, each path
// ending with "/".
package net.embr.dp.apisrvint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupManager
{
	private final Map<String, Group> groups;

	public GroupManager(Map<String, Group> groups)
	{
		this.groups = groups;
	}

	public Group getGroup(String path)
	{
		return groups.get(path);
	}

	/**
	 * @return the paths of the groups at or under the space
	 */
	public List<String> getGroupNames(String space)
	{
		List<String> names = new ArrayList<String>();
		for(String path : groups.keySet())
		{
			if(path.startsWith(space))
				names.add(path);
		}
		return names;
	}
}
