// Stand-in for the XML database's SOAP server: GET gives the stored XQuery module; POST calls the
// module's function that the SOAP body names, with the body's child elements as its arguments,
// through Saxon-HE, and answers a SOAP envelope with the result.
package org.exist.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;

import org.exist.dom.DocumentImpl;
import org.exist.storage.DBBroker;
import org.exist.xmldb.XmldbURI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.pelviza.config.util.XmlHelper;

public class SOAPServer
{
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * Both encodings are ignored here, while eXist's SOAP server keeps them for decoding the
	 * request.
	 */
	public SOAPServer(String formEncoding, String containerEncoding)
	{
	}

	/**
	 * A GET here sends back the stored module source, while eXist's SOAP server answers a GET with
	 * a WSDL or a description page of the module.
	 */
	public void doGet(DBBroker broker, HttpServletRequest request, HttpServletResponse response, String path)
		throws NotFoundException, IOException
	{
		DocumentImpl module = getModule(broker, path);
		response.setContentType(module.getMimeType());
		response.getOutputStream().write(module.getData());
	}

	public void doPost(DBBroker broker, HttpServletRequest request, HttpServletResponse response, String path)
		throws NotFoundException, BadRequestException, IOException
	{
		DocumentImpl module = getModule(broker, path);
		StringBuilder result = new StringBuilder();
		Element call;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node body = factory.newDocumentBuilder().parse(request.getInputStream()).getElementsByTagNameNS(SOAP_NS, "Body").item(0);
			if(body == null || XmlHelper.getChildren((Element) body).isEmpty())
				throw new BadRequestException("No SOAP body with a call");
			call = XmlHelper.getChildren((Element) body).get(0);
			List<Element> args = XmlHelper.getChildren(call);
			XQueryCompiler compiler = DBBroker.SAXON.newXQueryCompiler();
			compiler.setModuleURIResolver((uri, base, locations) ->
				new StreamSource[] { new StreamSource(new ByteArrayInputStream(module.getData()), "xmldb:exist://" + path) });
			StringBuilder query = new StringBuilder("import module namespace m=\"" + call.getNamespaceURI() + "\";\n");
			StringBuilder invocation = new StringBuilder("m:" + call.getLocalName() + "(");
			for(int i = 0; i < args.size(); i++)
			{
				query.append("declare variable $a").append(i).append(" external;\n");
				invocation.append(i == 0 ? "$a" : ", $a").append(i);
			}
			XQueryEvaluator evaluator = compiler.compile(query.append(invocation).append(")").toString()).load();
			for(int i = 0; i < args.size(); i++)
				evaluator.setExternalVariable(new QName("a" + i), new XdmAtomicValue(args.get(i).getTextContent(), ItemType.UNTYPED_ATOMIC));
			for(XdmItem item : evaluator.evaluate())
				result.append(DBBroker.serialize(item));
		}
		catch(BadRequestException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new BadRequestException(e.getMessage());
		}
		String name = call.getLocalName();
		response.setContentType("text/xml; charset=UTF-8");
		response.getOutputStream().write(("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_NS + "\"><SOAP-ENV:Body>"
			+ "<m:" + name + "Response xmlns:m=\"" + call.getNamespaceURI() + "\"><m:" + name + "Return>" + result
			+ "</m:" + name + "Return></m:" + name + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes("UTF-8"));
	}

	private static DocumentImpl getModule(DBBroker broker, String path) throws NotFoundException
	{
		DocumentImpl module = broker.getDocument(XmldbURI.create(path));
		if(module == null)
			throw new NotFoundException("No XQuery module " + path);
		return module;
	}
}
