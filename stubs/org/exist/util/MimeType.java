// Stand-in for the XML database's mime types.
package org.exist.util;

public class MimeType
{
	public static final MimeType XML_TYPE = new MimeType("application/xml");

	private final String name;

	private MimeType(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
