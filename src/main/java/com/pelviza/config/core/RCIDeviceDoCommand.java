/*
 * DeviceCommandFactory picks this kind for do_command elements such as target zigbee or
 * file_system; the element is kept as given.
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

public class RCIDeviceDoCommand extends RciCommand
{
	public RCIDeviceDoCommand(Node command)
	{
		super(command);
	}
}
