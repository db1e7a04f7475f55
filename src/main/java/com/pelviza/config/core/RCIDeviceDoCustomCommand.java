package com.pelviza.config.core;

import com.pelviza.config.util.XmlHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A do_command for a custom target, built from the whole rci_request.
 */
public class RCIDeviceDoCustomCommand extends RciCommand
{
	public RCIDeviceDoCustomCommand(Node rciRequest)
	{
		// Keeps only the do_command child, which is null when the request has none.
		super(XmlHelper.getChildByName((Element) rciRequest, "do_command"));
	}
}
