/*
 * Answers a POSTed SCI request. The caller's name space is resolved first, giving 403 on
 * PermissionDeniedException. The body is then parsed and must have an sci_request root of the
 * current version, or 400 is sent. Each send_message child is then run in document order, and its
 * results go into an sci_reply. The reply is buffered in memory and copied to the response only
 * after every command has run.
 */
package com.pelviza.ws.http.servlets;

import com.pelviza.config.util.XmlHelper;
import com.pelviza.ws.sci.SCIProtocol;
import com.pelviza.ws.sci.SendMessageCmd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.exist.security.PermissionDeniedException;
import org.w3c.dom.Element;

/**
 * SCI over HTTP: runs each send_message of a POSTed sci_request in the caller's admin space.
 */
public class SciServlet extends HttpServlet
{
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		String userNameSpace;
		try
		{
			// The name space is resolved before the body is read, so a refused user gets 403 even
			// for a malformed request.
			userNameSpace = ServletHelper.getUserNameSpace(ServletHelper.getUsername(req));
		}
		catch(PermissionDeniedException e)
		{
			res.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			return;
		}

		Element request;
		try
		{
			request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(req.getInputStream()).getDocumentElement();
		}
		catch(Exception e)
		{
			// A body that fails to parse is treated like a wrong root: 400.
			request = null;
		}
		if(request == null || !SCIProtocol.SCI_REQUEST_DOC.equals(request.getTagName())
			|| !SCIProtocol.CURRENT_VERSION.equals(request.getAttribute(SCIProtocol.VERSION_ATTR)))
		{
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not an " + SCIProtocol.SCI_REQUEST_DOC
				+ " of version " + SCIProtocol.CURRENT_VERSION);
			return;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("<" + SCIProtocol.SCI_REPLY_DOC + " " + SCIProtocol.VERSION_ATTR + "=\"" + SCIProtocol.CURRENT_VERSION + "\">\n").getBytes());
		for(Element command : XmlHelper.getChildren(request))
		{
			// Children with any other tag name are skipped and add nothing to the reply.
			if(SCIProtocol.SEND_MESSAGE_CMD.equals(command.getTagName()))
			{
				SendMessageCmd cmd = new SendMessageCmd(command, userNameSpace);
				// execute must finish before writeResults, which writes what the run produced.
				cmd.execute();
				cmd.writeResults(out);
			}
		}
		out.write(("</" + SCIProtocol.SCI_REPLY_DOC + ">\n").getBytes());
		res.setContentType("text/xml");
		out.writeTo(res.getOutputStream());
	}
}
