// Stand-in for the XML database's check of the XML libraries: reports the JAXP parser and transformer in use.
package org.exist.validation;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

public class XmlLibraryChecker
{
	/**
	 * Always true; eXist checks versions.
	 */
	public static boolean hasValidParser(StringBuffer message)
	{
		message.append("Using parser ").append(SAXParserFactory.newInstance().getClass().getName());
		return true;
	}

	public static boolean hasValidTransformer(StringBuffer message)
	{
		message.append("Using transformer ").append(TransformerFactory.newInstance().getClass().getName());
		return true;
	}
}
