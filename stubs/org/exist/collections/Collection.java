// Stand-in for a collection of the XML database, kept in memory: its owner, sub-collections and documents.
package org.exist.collections;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.exist.dom.DocumentImpl;
import org.exist.security.User;
import org.exist.xmldb.XmldbURI;

public class Collection
{
	private final XmldbURI uri;
	private final User owner;
	private final Map<String, Collection> collections = new ConcurrentSkipListMap<String, Collection>();
	private final Map<String, DocumentImpl> documents = new ConcurrentSkipListMap<String, DocumentImpl>();

	public Collection(XmldbURI uri, User owner)
	{
		this.uri = uri;
		this.owner = owner;
	}

	public XmldbURI getURI()
	{
		return uri;
	}

	public User getOwner()
	{
		return owner;
	}

	public Map<String, Collection> getCollections()
	{
		return collections;
	}

	public Map<String, DocumentImpl> getDocuments()
	{
		return documents;
	}
}
