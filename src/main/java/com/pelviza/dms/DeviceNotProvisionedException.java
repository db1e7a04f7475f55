package com.pelviza.dms;

/**
 * Thrown for a device id that the device management server doesn't know.
 */
public class DeviceNotProvisionedException extends Exception
{
	/**
	 * Its message isn't put in replies; DeviceCommandTarget writes a fixed description for 302.
	 */
	public DeviceNotProvisionedException(String message)
	{
		super(message);
	}
}
