// Stand-in for the XML database's exception of this name.
package org.exist.http;

public class NotFoundException extends Exception
{
	public NotFoundException(String message)
	{
		super(message);
	}
}
