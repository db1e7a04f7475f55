// Stand-in for a table of the device platform's configuration database.
package net.embr.util.db;

import java.util.Collection;

import net.embr.dp.db.ConfigDB;
import net.embr.rm.db.ManagedDeviceOfferingDB;

public class Table2
{
	final Collection<String> keys;

	public Table2(ConfigDB db, ManagedDeviceOfferingDB table)
	{
		keys = ConfigDB.DEVICES.keySet();
	}
}
