// Stand-in for the XML database's exception of this name.
package org.exist.util;

public class DatabaseConfigurationException extends Exception
{
	public DatabaseConfigurationException(String message)
	{
		super(message);
	}
}
