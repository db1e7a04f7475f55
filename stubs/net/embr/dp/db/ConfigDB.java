// Stand-in for the device platform's configuration database: the administrators by name, and
// the managed-device table (each provisioned device, connected or not), filled by the start.
package net.embr.dp.db;

import java.util.Map;
import java.util.TreeMap;

import net.embr.dp.apisrvint.Administrator;

public class ConfigDB
{
	public static final Map<String, Administrator> ADMINISTRATORS = new TreeMap<String, Administrator>();
	public static final Map<String, Boolean> DEVICES = new TreeMap<String, Boolean>();

	public final Map<String, Administrator> administrator = ADMINISTRATORS;
}
