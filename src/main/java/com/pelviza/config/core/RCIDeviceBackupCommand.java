/*
 * DeviceCommandFactory picks this kind for an rci_backup element; the element is kept as given.
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

public class RCIDeviceBackupCommand extends RciCommand
{
	public RCIDeviceBackupCommand(Node command)
	{
		super(command);
	}
}
