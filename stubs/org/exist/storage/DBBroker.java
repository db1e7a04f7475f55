// Stand-in for the XML database's access for one user: reads, stores and removes collections and
// documents, and hands XQuery to Saxon-HE, run once with each XML document at or under the path as
// its context item.
package org.exist.storage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

import org.exist.EXistException;
import org.exist.collections.Collection;
import org.exist.dom.DocumentImpl;
import org.exist.http.BadRequestException;
import org.exist.http.NotFoundException;
import org.exist.security.User;
import org.exist.storage.txn.Txn;
import org.exist.xmldb.XmldbURI;

public class DBBroker
{
	/**
	 * Queries run in Saxon-HE, not in eXist's own XQuery engine, so eXist's function modules, such
	 * as xmldb and util, cannot be called.
	 */
	public static final Processor SAXON = new Processor(false);

	private final BrokerPool pool;
	/**
	 * This user is used only as the owner of collections that this broker creates. No call here
	 * checks its permissions, while eXist's broker checks them on reads and writes.
	 */
	private final User user;

	DBBroker(BrokerPool pool, User user)
	{
		this.pool = pool;
		this.user = user;
	}

	public BrokerPool getBrokerPool()
	{
		return pool;
	}

	public Collection getCollection(XmldbURI uri)
	{
		String[] segments = uri.toString().split("/");
		if(segments.length < 2 || !"db".equals(segments[1]))
			return null;
		Collection c = pool.root;
		for(int i = 2; i < segments.length && c != null; i++)
			c = c.getCollections().get(segments[i]);
		return c;
	}

	public DocumentImpl getDocument(XmldbURI uri)
	{
		Collection c = getCollection(uri.removeLastSegment());
		return c == null ? null : c.getDocuments().get(uri.lastSegment());
	}

	/**
	 * Creates the collection and those above it that are missing, owned by this user.
	 */
	public Collection createCollection(XmldbURI uri)
	{
		String[] segments = uri.toString().split("/");
		Collection c = pool.root;
		for(int i = 2; i < segments.length; i++)
		{
			final Collection parent = c;
			c = parent.getCollections().computeIfAbsent(segments[i],
				name -> new Collection(XmldbURI.create(parent.getURI() + "/" + name), user));
		}
		return c;
	}

	public void storeDocument(Txn txn, XmldbURI uri, byte[] data, String mimeType) throws EXistException, BadRequestException
	{
		final Collection c = getCollection(uri.removeLastSegment());
		if(c == null)
			throw new EXistException("Collection " + uri.removeLastSegment() + " not found");
		DocumentImpl doc = new DocumentImpl(data, mimeType);
		if(doc.isXML())
		{
			try
			{
				parse(doc);
			}
			catch(SaxonApiException e)
			{
				throw new BadRequestException("Not well-formed XML: " + e.getMessage());
			}
		}
		final String name = uri.lastSegment();
		final DocumentImpl old = c.getDocuments().put(name, doc);
		txn.onAbort(() -> {
			if(old == null)
				c.getDocuments().remove(name);
			else
				c.getDocuments().put(name, old);
		});
	}

	/**
	 * @return false when there is no document or collection at the path
	 */
	public boolean remove(XmldbURI uri)
	{
		Collection parent = getCollection(uri.removeLastSegment());
		String name = uri.lastSegment();
		return parent != null && (parent.getDocuments().remove(name) != null || parent.getCollections().remove(name) != null);
	}

	/**
	 * @return each item of the results, serialized
	 */
	public List<String> query(String query, XmldbURI uri) throws NotFoundException, BadRequestException
	{
		List<DocumentImpl> docs = new ArrayList<DocumentImpl>();
		DocumentImpl doc = getDocument(uri);
		if(doc != null)
			docs.add(doc);
		else if(getCollection(uri) != null)
			collect(getCollection(uri), docs);
		else
			throw new NotFoundException("No document or collection " + uri);
		List<String> results = new ArrayList<String>();
		try
		{
			XQueryExecutable exe = SAXON.newXQueryCompiler().compile(query);
			List<XdmNode> contexts = new ArrayList<XdmNode>();
			for(DocumentImpl d : docs)
				contexts.add(parse(d));
			if(contexts.isEmpty())
				contexts.add(null);
			for(XdmNode context : contexts)
			{
				XQueryEvaluator evaluator = exe.load();
				if(context != null)
					evaluator.setContextItem(context);
				for(XdmItem item : evaluator.evaluate())
					results.add(serialize(item));
			}
		}
		catch(SaxonApiException e)
		{
			throw new BadRequestException(e.getMessage());
		}
		return results;
	}

	public static String serialize(XdmItem item)
	{
		return item.isAtomicValue() ? item.getStringValue().replace("&", "&amp;").replace("<", "&lt;") : item.toString();
	}

	private static void collect(Collection c, List<DocumentImpl> docs)
	{
		for(DocumentImpl d : c.getDocuments().values())
		{
			if(d.isXML())
				docs.add(d);
		}
		for(Collection child : c.getCollections().values())
			collect(child, docs);
	}

	private static XdmNode parse(DocumentImpl doc) throws SaxonApiException
	{
		return SAXON.newDocumentBuilder().build(new StreamSource(new ByteArrayInputStream(doc.getData())));
	}
}
