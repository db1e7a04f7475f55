// Stand-in for the XML database's exception of this name.
package org.exist.security;

public class PermissionDeniedException extends Exception
{
	public PermissionDeniedException(String message)
	{
		super(message);
	}
}
