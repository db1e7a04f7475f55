// Stand-in for the XML database's request wrapper used for request logging.
package org.exist.http.servlets;

import javax.servlet.http.HttpServletRequest;

public class HttpServletRequestWrapper extends javax.servlet.http.HttpServletRequestWrapper
{
	/**
	 * The form encoding is ignored in this stub, unlike eXist, which decodes form parameters with
	 * it.
	 */
	public HttpServletRequestWrapper(HttpServletRequest request, String formEncoding)
	{
		super(request);
	}
}
