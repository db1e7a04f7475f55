// Stand-in for the device management server: hands out the soft device of each provisioned
// device, that is each row of the managed-device table of the ConfigDB stand-in.
package com.pelviza.dms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.embr.dp.db.ConfigDB;

public class SoftDeviceManager
{
	private static final SoftDeviceManager INSTANCE = new SoftDeviceManager();
	private final Map<String, SoftDevice> devices = new ConcurrentHashMap<String, SoftDevice>();

	public static SoftDeviceManager getInstance()
	{
		return INSTANCE;
	}

	public SoftDevice getSoftDevice(String deviceId) throws DeviceNotProvisionedException
	{
		if(!ConfigDB.DEVICES.containsKey(deviceId))
			throw new DeviceNotProvisionedException("Device " + deviceId + " not provisioned");
		return devices.computeIfAbsent(deviceId, SoftDevice::new);
	}
}
