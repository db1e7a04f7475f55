/*
 * DeviceCommandFactory picks this kind for a set_setting element; the element is kept as given.
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

public class RCIDeviceSetSettingCommand extends RciCommand
{
	public RCIDeviceSetSettingCommand(Node command)
	{
		super(command);
	}
}
