package com.pelviza.config.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for reading requests.
 */
public class XmlHelper
{
	/**
	 * @return the first child element with the given tag name, or null
	 */
	public static Element getChildByName(Element parent, String name)
	{
		for(Element child : getChildren(parent))
		{
			// Compares the tag name as written, prefix included, so a namespaced child must be
			// asked for by its qualified name.
			if(child.getTagName().equals(name))
				return child;
		}
		return null;
	}

	/**
	 * @return the child elements, in document order
	 */
	public static List<Element> getChildren(Element parent)
	{
		List<Element> children = new ArrayList<Element>();
		// Walks the direct siblings only, so text and comment nodes between tags are skipped and
		// grandchildren are never returned.
		for(Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n.getNodeType() == Node.ELEMENT_NODE)
				children.add((Element) n);
		}
		return children;
	}

	/**
	 * @return the attribute's value, or "" when it is absent
	 */
	public static String getAttribute(Node node, String name)
	{
		return ((Element) node).getAttribute(name);
	}

	/**
	 * @return the attribute's value, or defaultValue when it is absent
	 */
	public static String getAttribute(Node node, String name, String defaultValue)
	{
		Element e = (Element) node;
		return e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
	}

	/**
	 * Escapes text written into xml content or an attribute.
	 */
	public static String escape(String value)
	{
		// & is replaced first, so the entities added after it are not escaped twice. Apostrophes
		// are left as they are, so the result can't go inside a single-quoted attribute.
		return value.replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\"", "&quot;");
	}
}
