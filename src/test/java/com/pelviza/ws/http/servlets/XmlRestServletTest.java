/*
 * Drives the REST servlet through real HTTP calls to the shared host, mostly as user acme. The
 * tests cover the document lifecycle, refused paths, multipart upload, a SOAP call to a stored
 * XQuery module, and the mapping of user names to name spaces.
 */
package com.pelviza.ws.http.servlets;

import static com.pelviza.ws.HostFixture.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelviza.ws.HostFixture;

import java.net.http.HttpResponse;

import org.exist.security.PermissionDeniedException;
import org.junit.Test;

public class XmlRestServletTest
{
	@Test
	public void putGetQueryDelete() throws Exception
	{
		// "~/" resolves to the user's space, so a document PUT at /rest/~/stock.xml is read back
		// at /rest/db/acme/stock.xml.
		assertEquals(201, send("acme", "PUT", "/rest/~/stock.xml", "application/xml", "<stock><item>bolt</item><item>nut</item></stock>").statusCode());
		assertEquals("<stock><item>bolt</item><item>nut</item></stock>", send("acme", "GET", "/rest/db/acme/stock.xml", null, null).body());
		assertTrue(send("acme", "GET", "/rest/~/", null, null).body().contains("<exist:resource name=\"stock.xml\" mime-type=\"application/xml\"/>"));
		// _xpath over the collection matches both item elements, giving exist:hits="2".
		String hits = send("acme", "GET", "/rest/~/?_xpath=//item", null, null).body();
		assertTrue(hits, hits.contains("exist:hits=\"2\"") && hits.contains("<item>nut</item>"));
		String posted = send("acme", "POST", "/rest/~/stock.xml", "application/xml",
			"<query xmlns=\"http://exist.sourceforge.net/NS/exist\"><text>count(//item)</text></query>").body();
		// count(//item) returns one value, 2, so there is one hit and the line "2".
		assertTrue(posted, posted.contains("exist:hits=\"1\"") && posted.contains("\n2\n"));
		assertEquals(200, send("acme", "HEAD", "/rest/~/stock.xml", null, null).statusCode());
		// "<stock>" is not well-formed, so the PUT is refused with 400.
		assertEquals(400, send("acme", "PUT", "/rest/~/broken.xml", "application/xml", "<stock>").statusCode());

		assertEquals(200, send("acme", "DELETE", "/rest/~/stock.xml", null, null).statusCode());
		assertEquals(404, send("acme", "GET", "/rest/~/stock.xml", null, null).statusCode());
		// Once the document is gone, a second DELETE finds nothing and gets 404.
		assertEquals(404, send("acme", "DELETE", "/rest/~/stock.xml", null, null).statusCode());
	}

	@Test
	public void pathsOutsideTheSpaceAndItsRootAreRefused() throws Exception
	{
		// Another user's collection, a name that only starts with acme, and the space root itself
		// (as "~/" or /db/acme) are all refused with 403; a request without credentials gets 401.
		assertEquals(403, send("acme", "GET", "/rest/db/globex/", null, null).statusCode());
		assertEquals(403, send("acme", "PUT", "/rest/db/acmex/a.xml", "application/xml", "<a/>").statusCode());
		assertEquals(403, send("acme", "DELETE", "/rest/~/", null, null).statusCode());
		assertEquals(403, send("acme", "DELETE", "/rest/db/acme", null, null).statusCode());
		assertEquals(401, send(null, "GET", "/rest/~/", null, null).statusCode());

		// A write under /db/.cwm by acme lands in /db/.cwm/acme/, where admin reads it back.
		assertEquals(201, send("acme", "PUT", "/rest/db/.cwm/prefs.xml", "application/xml", "<prefs/>").statusCode());
		assertEquals("<prefs/>", send("admin", "GET", "/rest/db/.cwm/acme/prefs.xml", null, null).body());
	}

	@Test
	public void multipartUploadIsStoredWithItsContentType() throws Exception
	{
		// _contenttype sets the stored type to text/plain, and _responseformat json asks for the
		// textarea-wrapped status reply checked below.
		String body = "--b\r\nContent-Disposition: form-data; name=\"_contenttype\"\r\n\r\ntext/plain\r\n"
			+ "--b\r\nContent-Disposition: form-data; name=\"_responseformat\"\r\n\r\njson\r\n"
			+ "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n\r\nfirst line\r\n--b--\r\n";
		HttpResponse<String> res = send("acme", "POST", "/rest/~/notes.txt", "multipart/form-data; boundary=b", body);
		assertEquals(200, res.statusCode());
		assertEquals("<textarea>{ status: \"success\", message: \"\" }</textarea>", res.body());
		assertEquals("first line", send("acme", "GET", "/rest/~/notes.txt", null, null).body());
		assertTrue(send("acme", "GET", "/rest/~/", null, null).body().contains("name=\"notes.txt\" mime-type=\"text/plain\""));
	}

	@Test
	public void soapCallsTheStoredModule() throws Exception
	{
		String module = "module namespace calc = \"urn:calc\";\n"
			+ "declare function calc:add($a as xs:integer, $b as xs:integer) { <sum>{ $a + $b }</sum> };";
		// The module is stored with the .xqws extension and an XQuery content type, and read back
		// unchanged.
		assertEquals(201, send("acme", "PUT", "/rest/~/calc.xqws", "application/xquery", module).statusCode());
		assertEquals(module, send("acme", "GET", "/rest/~/calc.xqws", null, null).body());
		String reply = send("acme", "POST", "/rest/~/calc.xqws", "text/xml",
			"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
			+ "<c:add xmlns:c=\"urn:calc\"><a>2</a><b>40</b></c:add></s:Body></s:Envelope>").body();
		// The SOAP body calls add with 2 and 40, so the reply wraps <sum>42</sum> in addResponse
		// and addReturn.
		assertTrue(reply, reply.contains("<m:addResponse xmlns:m=\"urn:calc\"><m:addReturn><sum>42</sum></m:addReturn>"));
	}

	@Test
	public void userNameSpace() throws Exception
	{
		// Starts the shared host before ServletHelper is called directly.
		HostFixture.port();
		// admin maps to the empty space, meaning the whole database, while acme maps to "acme/";
		// globex and nobody must raise PermissionDeniedException.
		assertEquals("", ServletHelper.getUserNameSpace("admin"));
		assertEquals("acme/", ServletHelper.getUserNameSpace("acme"));
		for(String refused : new String[] { "globex", "nobody" })
		{
			try
			{
				ServletHelper.getUserNameSpace(refused);
				fail(refused);
			}
			catch(PermissionDeniedException expected)
			{
			}
		}
	}
}
