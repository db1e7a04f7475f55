/*
 * DeviceCommandFactory picks this kind for a reboot element; the element is kept as given.
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

public class RCIDeviceRebootCommand extends RciCommand
{
	public RCIDeviceRebootCommand(Node command)
	{
		super(command);
	}
}
