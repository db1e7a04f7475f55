// Stand-in for the device platform's device information: whether a device is connected.
package net.embr.dp.db;

public class DeviceInformationManager
{
	private static final DeviceInformationManager INSTANCE = new DeviceInformationManager();

	public static DeviceInformationManager getInstance()
	{
		return INSTANCE;
	}

	public boolean isConnected(String deviceId)
	{
		return Boolean.TRUE.equals(ConfigDB.DEVICES.get(deviceId));
	}
}
