package com.pelviza.config.core;

import com.pelviza.config.util.XmlHelper;

/**
 * An error written as an RCI error element.
 */
public class RciCommandError
{
	private final String prefix;
	private final int id;
	private final String description;

	/**
	 * @param prefix the namespace prefix of the element, "" for none
	 * @param id the error id
	 * @param hintCount the number of hints, unused: errors carry their description only
	 * @param description what went wrong
	 */
	public RciCommandError(String prefix, int id, int hintCount, String description)
	{
		this.prefix = prefix;
		this.id = id;
		this.description = description;
	}

	public void toXml(StringBuilder sb, String indent)
	{
		// The prefix goes right before the tag name, so a namespaced prefix must end in its colon,
		// as "ns:".
		sb.append(indent).append('<').append(prefix).append("error id=\"").append(id).append("\">\n");
		sb.append(indent).append("  <").append(prefix).append("desc>")
			.append(description == null ? "" : XmlHelper.escape(description))
			.append("</").append(prefix).append("desc>\n");
		sb.append(indent).append("</").append(prefix).append("error>\n");
	}
}
