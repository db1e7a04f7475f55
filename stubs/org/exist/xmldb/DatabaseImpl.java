// Stand-in for the XML database's XML:DB driver; it is registered, and serves no collections.
package org.exist.xmldb;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

public class DatabaseImpl implements Database
{
	public String getName()
	{
		return "exist";
	}

	public Collection getCollection(String uri, String user, String password) throws XMLDBException
	{
		// Always throws in this stub; the real driver returns the requested collection.
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public boolean acceptsURI(String uri)
	{
		return uri.startsWith("xmldb:exist:");
	}

	public String getConformanceLevel()
	{
		return "0";
	}

	public String getProperty(String name)
	{
		return null;
	}

	public void setProperty(String name, String value)
	{
	}
}
