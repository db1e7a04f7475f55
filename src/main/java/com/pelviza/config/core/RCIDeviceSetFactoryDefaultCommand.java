/*
 * DeviceCommandFactory picks this kind for a set_factory_default element; the element is kept as
 * given.
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

public class RCIDeviceSetFactoryDefaultCommand extends RciCommand
{
	public RCIDeviceSetFactoryDefaultCommand(Node command)
	{
		super(command);
	}
}
