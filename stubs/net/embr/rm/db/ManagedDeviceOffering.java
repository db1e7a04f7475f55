// Stand-in for a row of the device platform's managed-device table.
package net.embr.rm.db;

public class ManagedDeviceOffering
{
	private final String deviceId;

	public ManagedDeviceOffering(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getDeviceID()
	{
		return deviceId;
	}
}
