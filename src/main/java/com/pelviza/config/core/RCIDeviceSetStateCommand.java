/*
 * DeviceCommandFactory picks this kind for a set_state element; the element is kept as given.
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

public class RCIDeviceSetStateCommand extends RciCommand
{
	public RCIDeviceSetStateCommand(Node command)
	{
		super(command);
	}
}
