/*
 * DeviceCommandFactory picks this kind for a query_state element; the element is kept as given.
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

public class RCIDeviceQueryStateCommand extends RciCommand
{
	public RCIDeviceQueryStateCommand(Node command)
	{
		super(command);
	}
}
