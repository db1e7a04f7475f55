/*
 * Serves an XML database's documents and collections over HTTP, working through a DBBroker that
 * the caller passes to each method. GET returns a stored document's bytes, a collection listing,
 * or the results of a query. HEAD sets the same headers without a body. PUT stores the request
 * body inside its own transaction, and DELETE removes what is at a path. POST runs the text of a
 * posted query element. Listings and query results are built as exist:result XML and written in
 * formEncoding. Missing paths surface as NotFoundException, and unreadable queries surface as
 * BadRequestException.
 */
package com.pelviza.ws.http;

import com.pelviza.config.util.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.exist.EXistException;
import org.exist.collections.Collection;
import org.exist.dom.DocumentImpl;
import org.exist.http.BadRequestException;
import org.exist.http.NotFoundException;
import org.exist.storage.DBBroker;
import org.exist.storage.txn.TransactionManager;
import org.exist.storage.txn.Txn;
import org.exist.util.MimeType;
import org.exist.xmldb.XmldbURI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves the XML database's documents and collections over REST: GET, HEAD, PUT, DELETE and
 * POST of a query.
 */
public class RESTServer
{
	/**
	 * Namespace bound to the exist prefix in every listing and query result.
	 */
	private static final String EXIST_NS = "http://exist.sourceforge.net/NS/exist";

	/**
	 * Charset used for the XML replies this class builds, both in the Content-Type header and in
	 * the bytes; stored documents are sent as their raw data instead.
	 */
	private final String formEncoding;

	public RESTServer(String formEncoding, String containerEncoding, boolean useDynamicContentType)
	{
		this.formEncoding = formEncoding;
	}

	/**
	 * Answers a document, a collection's listing, or the results of the _query or _xpath
	 * parameter run on the documents at or under the path.
	 */
	public void doGet(DBBroker broker, HttpServletRequest request, HttpServletResponse response, String path)
		throws BadRequestException, NotFoundException, IOException
	{
		// _xpath wins when both parameters are present; either one turns the GET into a query over
		// the path, with no document lookup.
		String query = request.getParameter("_xpath");
		if(query == null)
			query = request.getParameter("_query");
		if(query != null)
		{
			writeQueryResults(broker, query, path, response);
			return;
		}
		XmldbURI uri = XmldbURI.create(path);
		DocumentImpl doc = broker.getDocument(uri);
		// A document at the path is returned as its stored bytes with its stored MIME type; only
		// when there is none is the path read as a collection, which must exist or
		// NotFoundException is thrown.
		if(doc != null)
		{
			response.setContentType(doc.getMimeType());
			response.getOutputStream().write(doc.getData());
			return;
		}
		Collection collection = getCollection(broker, uri);
		StringBuilder sb = new StringBuilder("<exist:result xmlns:exist=\"" + EXIST_NS + "\">\n");
		// Names and owners go into attribute values, so they are escaped; child collections are
		// named by their last URI segment only.
		sb.append("<exist:collection name=\"").append(XmlHelper.escape(uri.toString()))
			.append("\" owner=\"").append(XmlHelper.escape(collection.getOwner().getName())).append("\">\n");
		for(Collection child : collection.getCollections().values())
		{
			sb.append("  <exist:collection name=\"").append(XmlHelper.escape(child.getURI().lastSegment()))
				.append("\" owner=\"").append(XmlHelper.escape(child.getOwner().getName())).append("\"/>\n");
		}
		// Each document appears as a resource with its key and MIME type; for example, stock.xml
		// stored as application/xml lists as name="stock.xml" mime-type="application/xml".
		for(String name : collection.getDocuments().keySet())
		{
			sb.append("  <exist:resource name=\"").append(XmlHelper.escape(name)).append("\" mime-type=\"")
				.append(XmlHelper.escape(collection.getDocuments().get(name).getMimeType())).append("\"/>\n");
		}
		writeXml(response, sb.append("</exist:collection>\n</exist:result>\n"));
	}

	public void doHead(DBBroker broker, HttpServletRequest request, HttpServletResponse response, String path)
		throws BadRequestException, NotFoundException, IOException
	{
		XmldbURI uri = XmldbURI.create(path);
		DocumentImpl doc = broker.getDocument(uri);
		if(doc != null)
		{
			response.setContentType(doc.getMimeType());
			// For a document, the length is taken from its stored data; a collection gets only the
			// XML content type and no length.
			response.setContentLength(doc.getData().length);
		}
		else
		{
			// Called only for its NotFoundException when nothing exists at the path.
			getCollection(broker, uri);
			response.setContentType(MimeType.XML_TYPE.getName() + "; charset=" + formEncoding);
		}
	}

	/**
	 * Stores the request body at the path with the request's content type.
	 */
	public void doPut(DBBroker broker, InputStream is, XmldbURI uri, HttpServletRequest request, HttpServletResponse response)
		throws BadRequestException, EXistException, IOException
	{
		TransactionManager transact = broker.getBrokerPool().getTransactionManager();
		Txn transaction = transact.beginTransaction();
		// success is set only after commit returns, so the finally block aborts when putFile or
		// commit throws; that exception still propagates, and 201 is never set.
		boolean success = false;
		try
		{
			putFile(broker, transaction, is, uri, request.getContentType());
			transact.commit(transaction);
			success = true;
		}
		finally
		{
			if(!success)
				transact.abort(transaction);
		}
		// 201 is sent only after the commit has gone through.
		response.setStatus(HttpServletResponse.SC_CREATED);
	}

	/**
	 * Stores the stream at the path inside the caller's transaction; XML without a content type.
	 */
	public void putFile(DBBroker broker, Txn transaction, InputStream is, XmldbURI uri, String contentType)
		throws BadRequestException, EXistException, IOException
	{
		// Parameters after the first semicolon are dropped, so "application/xml; charset=UTF-8" is
		// stored as "application/xml"; a missing Content-Type is stored as the XML type.
		String mimeType = contentType == null ? MimeType.XML_TYPE.getName() : contentType.split(";")[0].trim();
		// The whole body is read into memory before it is stored.
		broker.storeDocument(transaction, uri, is.readAllBytes(), mimeType);
	}

	public void doDelete(DBBroker broker, XmldbURI uri, HttpServletResponse response)
		throws NotFoundException, IOException
	{
		// remove reports false when nothing is at the path, which becomes NotFoundException; a
		// second DELETE of the same path therefore fails.
		if(!broker.remove(uri))
			throw new NotFoundException("No document or collection " + uri);
		response.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * Runs the text of a posted &lt;query&gt; as _query.
	 */
	public void doPost(DBBroker broker, HttpServletRequest request, HttpServletResponse response, String path)
		throws BadRequestException, NotFoundException, IOException
	{
		Node text = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Parsing is namespace-aware, so the root must have the local name "query", and the
			// text child is looked up in the root's own namespace; a text element in any other
			// namespace is not found.
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(request.getInputStream()).getDocumentElement();
			if("query".equals(root.getLocalName()))
				text = root.getElementsByTagNameNS(root.getNamespaceURI(), "text").item(0);
		}
		catch(Exception e)
		{
			// Any failure to parse or build, whatever its cause, is reported as a bad request.
			throw new BadRequestException("Malformed query: " + e.getMessage());
		}
		if(text == null)
			throw new BadRequestException("No <query> with a <text> posted");
		// Only the first matching text element is used, and its text content becomes the query.
		writeQueryResults(broker, text.getTextContent(), path, response);
	}

	private void writeQueryResults(DBBroker broker, String query, String path, HttpServletResponse response)
		throws BadRequestException, NotFoundException, IOException
	{
		// Each result string is appended verbatim on its own line; hits and count are both the
		// result count, and start is fixed at 1. For example, count(//item) yields one result,
		// "2", so the reply has exist:hits="1" and a line "2".
		List<String> results = broker.query(query, XmldbURI.create(path));
		StringBuilder sb = new StringBuilder("<exist:result xmlns:exist=\"" + EXIST_NS + "\" exist:hits=\"")
			.append(results.size()).append("\" exist:start=\"1\" exist:count=\"").append(results.size()).append("\">\n");
		for(String result : results)
			sb.append(result).append('\n');
		writeXml(response, sb.append("</exist:result>\n"));
	}

	private static Collection getCollection(DBBroker broker, XmldbURI uri) throws NotFoundException
	{
		Collection collection = broker.getCollection(uri);
		if(collection == null)
			throw new NotFoundException("No document or collection " + uri);
		return collection;
	}

	private void writeXml(HttpServletResponse response, StringBuilder sb) throws IOException
	{
		response.setContentType(MimeType.XML_TYPE.getName() + "; charset=" + formEncoding);
		// The bytes are encoded in the same charset that the header names.
		response.getOutputStream().write(sb.toString().getBytes(formEncoding));
	}
}
