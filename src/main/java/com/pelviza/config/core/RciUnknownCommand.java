package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * A command that no kind knows; the device answers it with an error naming it.
 */
public class RciUnknownCommand extends RciCommand
{
	/**
	 * Keeps the unknown element as it is, so getName returns its tag.
	 */
	public RciUnknownCommand(Node command)
	{
		super(command);
	}
}
