// Stand-in for the XML database's exception of this name.
package org.exist;

public class EXistException extends Exception
{
	public EXistException(String message)
	{
		super(message);
	}
}
