// Stand-in for the XML database's exception of this name.
package org.exist.http;

public class BadRequestException extends Exception
{
	public BadRequestException(String message)
	{
		super(message);
	}
}
