// Stand-in for the XML database's resource path, held without a trailing "/".
package org.exist.xmldb;

public class XmldbURI
{
	private final String path;

	private XmldbURI(String path)
	{
		this.path = path;
	}

	public static XmldbURI create(String path)
	{
		// Keeps any string as a path, with none of the real class's URI syntax checks.
		while(path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return new XmldbURI(path);
	}

	public XmldbURI removeLastSegment()
	{
		return new XmldbURI(path.substring(0, Math.max(path.lastIndexOf('/'), 0)));
	}

	public String lastSegment()
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String toString()
	{
		return path;
	}
}
