package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * An RCI command, built from its command element, with the device's reply to it.
 */
public abstract class RciCommand
{
	private final Node commandNode;
	private boolean getLatest;
	private String result;

	protected RciCommand(Node commandNode)
	{
		this.commandNode = commandNode;
	}

	public String getName()
	{
		return commandNode.getNodeName();
	}

	public Node getCommandNode()
	{
		return commandNode;
	}

	public void clearResult()
	{
		result = null;
	}

	/**
	 * @param result the device's reply element for this command
	 */
	public void setResult(String result)
	{
		this.result = result;
	}

	/**
	 * @param getLatest true when the device must answer with its latest values, not cached ones
	 */
	public void setGetLatestOption(boolean getLatest)
	{
		this.getLatest = getLatest;
	}

	public boolean hasGetLatestOption()
	{
		return getLatest;
	}

	/**
	 * Writes the device's reply as an rci_reply.
	 */
	public void resultToXml(StringBuilder sb, String indent)
	{
		sb.append(indent).append("<rci_reply version=\"1.1\">\n");
		// A null result, cleared or never set, still gives an empty rci_reply element.
		if(result != null)
			sb.append(indent).append("  ").append(result).append('\n');
		sb.append(indent).append("</rci_reply>\n");
	}
}
