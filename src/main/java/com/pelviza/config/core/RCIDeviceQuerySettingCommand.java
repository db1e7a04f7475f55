/*
 * DeviceCommandFactory picks this kind for a query_setting element; the element is kept as given.
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

public class RCIDeviceQuerySettingCommand extends RciCommand
{
	public RCIDeviceQuerySettingCommand(Node command)
	{
		super(command);
	}
}
