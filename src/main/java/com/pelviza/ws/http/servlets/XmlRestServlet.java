/*
 * HTTP servlet that exposes the embedded XML database through REST and SOAP-style handlers,
 * confining each user to the collections under their admin space. init configures or attaches to
 * the shared BrokerPool and builds the REST and SOAP handlers. Each request method runs in the
 * same order: adjustPath rewrites and checks the path, the Descriptor maps it, getUser picks the
 * database user, a broker is taken from the pool, and the handler is called. Checked exceptions
 * become HTTP status codes, and the finally block returns the broker to the pool. Multipart POST
 * uploads are stored inside a transaction that is aborted if it is not committed.
 */
package com.pelviza.ws.http.servlets;

import com.pelviza.ws.http.RESTServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.embr.dp.exist.ExistDBPortal;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.log4j.Logger;
import org.exist.EXistException;
import org.exist.http.BadRequestException;
import org.exist.http.Descriptor;
import org.exist.http.NotFoundException;
import org.exist.http.SOAPServer;
import org.exist.http.servlets.HttpServletRequestWrapper;
import org.exist.security.PermissionDeniedException;
import org.exist.security.User;
import org.exist.storage.BrokerPool;
import org.exist.storage.DBBroker;
import org.exist.storage.txn.TransactionManager;
import org.exist.storage.txn.Txn;
import org.exist.util.Configuration;
import org.exist.util.DatabaseConfigurationException;
import org.exist.util.MimeType;
import org.exist.validation.XmlLibraryChecker;
import org.exist.xmldb.XmldbURI;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.XMLDBException;

/**
 * SOAP XML REST over HTTP Servlet to Exist. 
 */
public class XmlRestServlet extends HttpServlet 
{
	/**
	 * Charset used to wrap logged POST requests, for the REST and SOAP handlers, and for POST
	 * response bodies; init sets it and falls back to UTF-8.
	 */
	private String formEncoding = null;
	
	public static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Paths starting with this are rewritten to the caller's admin space under /db, so "/~/docs"
	 * becomes "/db/docs" for admin.
	 */
	private static final String HOME_COLLECTION_PREFIX = "/~";
	private static final String ROOT_COLLECTION_PATH = "/db";
	/**
	 * Internal collection that gets its own per-space rewrite and looser user selection in
	 * getUser.
	 */
	private static final String CWM_INTERNAL_COLLECTION_PATH = "/db/.cwm";

	protected static final Logger LOG = Logger.getLogger(XmlRestServlet.class);

	private BrokerPool pool = null;

	private RESTServer srvREST;
	private SOAPServer srvSOAP;

	@Override
	public void init( ServletConfig config ) throws ServletException
	{
		super.init(config);

		// check if the database is already started and try to configure it
		try {
			// When another component has already configured the pool, the init parameters below
			// are ignored and the running instance is reused.
			if( BrokerPool.isConfigured() ) {
				LOG.info("Database already started. Skipping configuration ...");
			} else {
				// read database configuration
				String 	confFile = config.getInitParameter("configuration"),
						baseDir  = config.getInitParameter("basedir"),
						start    = config.getInitParameter("start");

				if( confFile == null ) {
					confFile = "conf.xml";
				}

				final String home;

				if( baseDir == null ) {
					// With no basedir the home directory is the web application's real root path.
					home = config.getServletContext().getRealPath(".");
				} else {
					home = config.getServletContext().getRealPath(baseDir);
				}

				LOG.info("XmlRestServlet: exist.home=" + home);
				final File f = new File(home + File.separator + confFile);
				LOG.info("reading configuration from " + f.getAbsolutePath());

				// Fails init when the configuration file cannot be read, before any database start
				// is attempted.
				if (!f.canRead()) {
					throw new ServletException("configuration file " + confFile
							+ " not found or not readable");
				}

				// Check configuration and report potential problems.
				final Configuration configuration = new Configuration(confFile, home);

				// The Configuration is built even when start is not "true", so a bad file still
				// fails init through DatabaseConfigurationException, but the database starts only
				// when start is exactly "true".
				if( start != null && start.equals("true") ) {
					startup(configuration);
				}
			}
			// Throws EXistException, and so fails init, when no instance was configured here or
			// elsewhere.
			pool = BrokerPool.getInstance();

		} catch( final EXistException e ) {
			throw new ServletException("No database instance available", e);
		} catch( final DatabaseConfigurationException e ) {
			throw new ServletException("Unable to configure database instance: " + e.getMessage(), e);
		}

		formEncoding = config.getInitParameter("form-encoding");

		if(formEncoding == null) {
			formEncoding = DEFAULT_ENCODING;
		}

		String containerEncoding = config.getInitParameter("container-encoding");

		if(containerEncoding == null) {
			containerEncoding = DEFAULT_ENCODING;
		}

		String dynamicCT = config.getInitParameter("dynamic-content-type");

		if( dynamicCT == null ) dynamicCT = "no";

		// Dynamic content types are enabled only by "yes" or "true", in any case; a missing
		// parameter counts as "no".
		srvREST = new RESTServer(formEncoding, containerEncoding, dynamicCT.equalsIgnoreCase("yes") || dynamicCT.equalsIgnoreCase("true"));
		srvSOAP = new SOAPServer(formEncoding, containerEncoding);

		final StringBuffer buf = new StringBuffer();

		if(XmlLibraryChecker.hasValidParser(buf))
		{
			LOG.info(buf);
		}
		else
		{
			LOG.warn(buf);
		}

		// The buffer is cleared so the transformer report does not repeat the parser report.
		buf.delete(0, buf.length());

		if(XmlLibraryChecker.hasValidTransformer(buf))
		{
			LOG.info(buf);
		}
		else
		{
			LOG.warn(buf);
		}

		// Runs last because the portal's synchronisation needs the pool obtained above.
		ExistDBPortal.init();
		ExistDBPortal.synchWithExist();
	}
	
	@SuppressWarnings("resource")
	protected void doPut(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException
	{		
		DBBroker broker = null;

		try
		{
			String username = ServletHelper.getUsername(req);
			// adjustPath enforces the admin-space scope and throws PermissionDeniedException,
			// which becomes 403, before any user or broker is resolved.
			String path = adjustPath(req, username);

			final Descriptor descriptor = Descriptor.getDescriptorSingleton();
			path = descriptor.mapPath(path);

			final User user = getUser(req, path);

			if (user == null) {
				throw new PermissionDeniedException("Unknown user: " + username);
			} 
			
			final XmldbURI resource = XmldbURI.create(path);													

			final XmldbURI parent = resource.removeLastSegment();
			final User owner = ExistDBPortal.getCollectionOwner(parent);
			// The broker runs as the owner of the parent collection, not as the requesting user,
			// so the stored resource gets that owner's rights.
			broker = pool.get(owner);

			// PUT targets only documents, so a path naming an existing collection is refused with
			// 400.
			if(broker.getCollection(resource) != null) {
				//the request is for a plain collection path, NOT allowed
				res.sendError(HttpServletResponse.SC_BAD_REQUEST, "A PUT request is not allowed against a plain collection path.");									
			} else {							
				final ServletInputStream is = req.getInputStream();
				srvREST.doPut(broker, is, resource, req, res);
			}
		} catch(final BadRequestException e) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		} catch(final PermissionDeniedException e) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		} catch(final EXistException e) {  
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} catch(final XMLDBException e) {
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} finally {
			// The broker may still be null if the request failed before one was obtained, so only
			// a real broker is released.
			if( broker != null ) {
				pool.release(broker);
			}
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// log the request in the replay log if configured
		final Descriptor descriptor = Descriptor.getDescriptorSingleton();
		// The request is logged before authentication, so rejected requests also reach the replay
		// log.
		descriptor.doLogRequestInReplayLog(req);

		DBBroker broker = null;
		
		try {
			String username = ServletHelper.getUsername(req);								
			String path = adjustPath(req, username);
			
            String dbpath = descriptor.mapPath(path);
			final User user = getUser(req, dbpath);
			
			if (user == null) 
			{
				throw new PermissionDeniedException("Unknown user: " + username);
			}
			
			broker = pool.get(user);

			// Any mapped path containing ".xqws" goes to the SOAP handler; every other path is
			// handled as REST.
			if(dbpath.indexOf(".xqws") > -1 ) {
				//SOAP over HTTP?
				srvSOAP.doGet(broker, req, res, dbpath);
			} else {
				//nope, must be standard REST access
				srvREST.doGet(broker, req, res, dbpath);
			}

		} catch(final BadRequestException e) { 							
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		} catch(final PermissionDeniedException e) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		} catch(final NotFoundException e) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		} catch(final EXistException e) {
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} finally {
			pool.release(broker);
		}
	}

	protected void doHead(
			HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// log the request in the replay log if configured
		final Descriptor descriptor = Descriptor.getDescriptorSingleton();
		descriptor.doLogRequestInReplayLog(req);

		DBBroker broker = null;
		try {

			String username = ServletHelper.getUsername(req);					
			String path = adjustPath(req, username);
            String dbpath = descriptor.mapPath(path);												
			final User user = getUser(req, dbpath);
            
			if (user == null) {
				throw new PermissionDeniedException("Unknown user: "
						+ username);
			}
			
			broker = pool.get(user);

			// HEAD has no SOAP branch and always goes through the REST handler.
			srvREST.doHead(broker, req, res, dbpath);

		} catch (final BadRequestException e) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		} catch (final PermissionDeniedException e) {
		    res.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		} catch (final NotFoundException e) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		} catch (final EXistException e) {
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} finally {
			pool.release(broker);
		}
	}

	protected void doDelete(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {

		DBBroker broker = null;
		try {
			String username = ServletHelper.getUsername(req);
			
			String path = adjustPath(req, username);
			path = (Descriptor.getDescriptorSingleton()).mapPath(path);

			// Builds the caller's root by the same rule adjustPath uses: with admin space "team/"
			// this gives "/db/team/", and for admin it gives "/db/".
			String rootPath = createUserQualifiedPath(ROOT_COLLECTION_PATH, ServletHelper.getUserNameSpace(username), "");
			
			// Both the form with a trailing slash and the form without it are refused, so
			// "/db/team/" and "/db/team" both give 403.
			if ((rootPath.equals(path)) ||	(rootPath.substring(0, rootPath.length()-1).equals(path)))
			{
				throw new PermissionDeniedException("The root collection can't be deleted.");
			}							
			
			final User user = getUser(req, path);								
			
			if (user == null) 
			{
				throw new PermissionDeniedException("Unknown user: " + username);
			} 
			
			broker = pool.get(user);								

			final XmldbURI pathUri = XmldbURI.create(path);
			srvREST.doDelete(broker, pathUri, res);

		} catch( final PermissionDeniedException e ) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		} catch( final NotFoundException e ) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		} catch( final EXistException e ) {
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} finally {
			pool.release( broker );
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response	) throws ServletException, IOException 
	{
		User user = null;
		final Descriptor descriptor = Descriptor.getDescriptorSingleton();
		HttpServletRequest receivedRequest = request;

		if( descriptor.allowRequestLogging() ) {
			// With request logging on, the request is wrapped with formEncoding before the replay
			// log reads it, and the wrapper is what every later step uses.
			receivedRequest = new HttpServletRequestWrapper(receivedRequest, formEncoding);
		}
		// log the request in the replay log if configured
		descriptor.doLogRequestInReplayLog(receivedRequest);

		// get path and query
		String path = receivedRequest.getPathInfo();

		if(path == null) {
			path = "";
		}

		DBBroker broker = null;
		TransactionManager transact = null;
		Txn transaction = null;
		boolean success = false;
		
		// check if multi-part file upload
		boolean isMultipart = ServletFileUpload.isMultipartContent(receivedRequest);
		// check if response should be in JSON format
		String jsonResponse = "";

		try {
			String username = ServletHelper.getUsername(receivedRequest);
												
			// try to map the request to a namespace-capable uri
			path = adjustPath(receivedRequest, username);
			path = descriptor.mapPath(path);								
			
			user = getUser(receivedRequest, path);
			
			if (user == null) {				
				throw new PermissionDeniedException("Unknown user: "	+ username);
			}
			
			// The ".xqws" test comes before the multipart test, so a multipart POST to a SOAP path
			// still goes to the SOAP handler.
			if(path.indexOf(".xqws") > -1 ) {
				//SOAP over HTTP?

				broker = pool.get(user);

				srvSOAP.doPost(broker, receivedRequest, response, path);
			} else if(isMultipart) {
				// handle multi-part file upload

				final XmldbURI resource = XmldbURI.create(path);

				// store the upload as the owner of the target collection
				final User owner = ExistDBPortal.getCollectionOwner(resource.removeLastSegment());
				// As in doPut, uploads are stored as the owner of the target's parent collection.
				broker = pool.get(owner);
				
				// parse the multi-part request
				final ServletFileUpload upload = new ServletFileUpload();
				String contentType = null;
				// parse items
				for (FileItemIterator iter = upload.getItemIterator(receivedRequest); iter.hasNext();) {
					FileItemStream item = iter.next();
					String name = item.getFieldName();

					if (item.isFormField()) {
						if ("_contenttype".equalsIgnoreCase(name)) {
							contentType = Streams.asString(item.openStream());
						} else if ("_responseformat".equalsIgnoreCase(name)) {
							jsonResponse = Streams.asString(item.openStream());
						}
					} else {
						// Checked for each file part, so an upload cannot replace a collection of
						// the same name.
						if (broker.getCollection(resource) != null) {
							throw new BadRequestException("A collection by this name already exists.");
						}

						final InputStream is = item.openStream();						

						// begin transaction
						transact = broker.getBrokerPool().getTransactionManager();
						// Each file part gets its own transaction, and success is reset here so
						// that the finally block aborts only a transaction that was begun and not
						// committed.
						transaction = transact.beginTransaction();
						success = false;

						srvREST.putFile(broker, transaction, is, resource, contentType);
						
						transact.commit(transaction);
						success = true;
					}
				}
				// write post response
				writePostResponse(response, HttpServletResponse.SC_OK, null, jsonResponse);
			} else {
				broker = pool.get(user);
				srvREST.doPost(broker, receivedRequest, response, path);
			}
		} catch(final PermissionDeniedException e) {
			// The exception text is replaced by a fixed message, so details of the denial are not
			// sent back.
			writePostResponse(response, HttpServletResponse.SC_FORBIDDEN, "Permission denied", jsonResponse);
		} catch(final EXistException e) {
			writePostResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage(), jsonResponse);
		} catch(final XMLDBException e) {
			writePostResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage(), jsonResponse);
		} catch(final FileUploadException e) {
			writePostResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage(), jsonResponse);		 
		} catch(final BadRequestException e) {
			writePostResponse(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), jsonResponse);
		} catch(final NotFoundException e) {
			writePostResponse(response, HttpServletResponse.SC_NOT_FOUND, e.getMessage(), jsonResponse);
		} finally {
			// A transaction is still open only if putFile or commit failed, and then it is aborted
			// before the broker is returned.
			if(transaction != null && !success) {
				transact.abort(transaction);
			}
			pool.release(broker);
		}
	}

	/**
	 * Write the response for the HTTP POST method.
	 * ex: uploading a multi-part file.
	 * 
	 * @param response
	 * @param httpErrorCode
	 * @param message
	 * @param jsonResponse
	 * @throws IOException
	 */
	private void writePostResponse(HttpServletResponse response, int httpErrorCode, String message, String jsonResponse) throws IOException {
		// determine status from error code
		boolean success = httpErrorCode >= 200 && httpErrorCode < 300;

		// JSON mode wraps the object in a textarea element and sends it as text/html; a 403 gives
		// the body <textarea>{ status: "failed", message: "Permission denied" }</textarea>.
		if("json".equalsIgnoreCase(jsonResponse)) {
			// write response in JSON form
			response.setContentType("text/html; charset=" + formEncoding);
			StringBuilder sb = new StringBuilder("<textarea>");
			sb.append("{ ");
			sb.append("status: ");
			sb.append(success ? "\"success\"" : "\"failed\"");
			sb.append(", message: ");
			sb.append("\"");
			if(message != null) {
				sb.append(message);
			}
			sb.append("\"");
			sb.append(" }");
			sb.append("</textarea>");
			response.getOutputStream().write(sb.toString().getBytes(formEncoding));
			response.setStatus(httpErrorCode);
		} else {
			if(success) {
				response.setContentType(MimeType.XML_TYPE.getName() + "; charset=" + formEncoding);
				if(message != null) {
					response.getOutputStream().write(message.getBytes(formEncoding));
				}
				response.setStatus(httpErrorCode);
			} else {
				// Non-JSON failures go through sendError, so the container builds the error page
				// from the message.
				response.sendError(httpErrorCode, message);
			}
		}
	}

	/**
	 * Turns the request path into a database path inside the caller's admin space, or throws
	 * PermissionDeniedException. It calls getUserNameSpace, so an unknown user, or one with no
	 * usable space, is refused here before any user lookup.
	 */
	private String adjustPath(HttpServletRequest req, String username) 
	throws PermissionDeniedException
	{	
		String path = req.getPathInfo();
		if(path == null) path = "";
				
		// drop everything from the last ';' on
		final int idx = path.lastIndexOf(';');
		if(idx != -1) {
			path = path.substring(0, idx);
		}

		String adminSpace = ServletHelper.getUserNameSpace(username);

		if(path.startsWith(HOME_COLLECTION_PREFIX)) 
		{
			// With admin space "team/", "/~/docs" becomes "/db/team/docs"; for admin, with an
			// empty space, it becomes "/db/docs".
			path = createUserQualifiedPath(ROOT_COLLECTION_PATH, adminSpace, path.substring(HOME_COLLECTION_PREFIX.length()));												
		} else if(path.startsWith(CWM_INTERNAL_COLLECTION_PATH)) 
		{
			// With admin space "team/", "/db/.cwm/x" becomes "/db/.cwm/team/x".
			path = createUserQualifiedPath(CWM_INTERNAL_COLLECTION_PATH, adminSpace, path.substring(CWM_INTERNAL_COLLECTION_PATH.length()));
		} else 
		{
			StringBuilder sb = new StringBuilder();
			if(path.startsWith(CWM_INTERNAL_COLLECTION_PATH)) {
				sb.append(CWM_INTERNAL_COLLECTION_PATH);
			} else {
				sb.append(ROOT_COLLECTION_PATH); 
			}
			
			if(adminSpace.length() > 0) {
				sb.append("/");
				// The last character of the space is dropped, so with "team/" the path must begin
				// with "/db/team".
				sb.append(adminSpace.substring(0, adminSpace.length() - 1));
			}

			String match = sb.toString();

			// the path must be the user's own collection or lie below it
			boolean okayPath = false;
			if (path.startsWith(match)) {
				String rest = path.substring(match.length());
				// Matching a whole segment stops prefix tricks: with "/db/team", "/db/team/x" and
				// "/db/team" pass, but "/db/teamx" is refused. For admin, any path equal to "/db"
				// or below it passes.
				if (rest.length() == 0 || rest.startsWith("/")) {
					okayPath = true;
				}
			}

			if (!okayPath) throw new PermissionDeniedException("Not authorized: " +path);									
		}

		return path;
	}

	/**
	 * Joins root, "/", the space and the path with one leading slash removed; the space is used as
	 * given, so its own trailing separator supplies the next slash, as in "/db" + "team/" +
	 * "docs".
	 */
	private String createUserQualifiedPath(String rootPath, String adminSpace, String path)
	{
		StringBuilder sb = new StringBuilder(rootPath); 
		sb.append("/");
		sb.append(adminSpace);				
		if (path.startsWith("/")) path = path.substring(1);									
		sb.append(path);

		return sb.toString();
	}

	@Override
	public void destroy()
	{
		super.destroy();
		// Shuts down every broker pool in this JVM, including a pool that another component
		// started.
		BrokerPool.stopAll(false);
	}

	private User getAdminUser() {
		
		final org.exist.security.SecurityManager sm = pool.getSecurityManager();
		return sm.getUser("admin");
	}
	
	private User getUser(String username)
	{
		// With a null username no lookup is made and null is returned; callers turn that into 403.
		final org.exist.security.SecurityManager sm = pool.getSecurityManager();
		User user = null;
		
		if (username != null)
		{
			user = sm.getUser(username);
		}
		return user;
	}	
	
	/**
	 * Chooses which database user a request runs as. Inside the internal collection, HEAD,
	 * multipart POST and a GET with neither _xpath nor _query run as admin. A GET that carries a
	 * query, any other POST, and every other method run as the authenticated caller, and so does
	 * any path outside that collection.
	 */
	private User getUser(HttpServletRequest req, String path) 
	{
		User user;
		
		if(path.startsWith(CWM_INTERNAL_COLLECTION_PATH)) {
			String method = req.getMethod();

			if (method.equalsIgnoreCase("HEAD")) {
				// no authentication needed for HEAD
				user = getAdminUser();
			} else if (method.equalsIgnoreCase("POST")) {				
				if (ServletFileUpload.isMultipartContent(req)) user = getAdminUser();
																		
				else {																		
					user = getUser(ServletHelper.getUsername(req));				  	
				}
			} else if (method.equalsIgnoreCase("GET")) {								
				// _xpath is checked first, and _query is read only when _xpath is absent.
				String q = req.getParameter("_xpath");
				if(q == null) {
					q = req.getParameter("_query");
				}

				if(q != null) {
					user = getUser(ServletHelper.getUsername(req));
				} else {
					user = getAdminUser();
				}				
			} else {						
				user = getUser(ServletHelper.getUsername(req));
			}								
		} else {															
			user = getUser(ServletHelper.getUsername(req));
		}
		return user;
	}

	private void startup(Configuration configuration) throws ServletException {
		if (configuration == null) {
			throw new ServletException("database has not been configured");
		}
		LOG.info("configuring eXist instance");

		try {
			// Checked again because the pool may have been configured since init checked it, and
			// configure runs only when it is still unconfigured.
			if( !BrokerPool.isConfigured() ) {
				BrokerPool.configure(1, 5, configuration);
			}
		} catch( final EXistException e ) {
			throw new ServletException(e.getMessage(), e);
		} catch( final DatabaseConfigurationException e ) {
			throw new ServletException(e.getMessage(), e);
		}
		try {
			LOG.info("registering XMLDB driver");
			final Database xmldbImpl =
				(Database) Class.forName("org.exist.xmldb.DatabaseImpl")
				.newInstance();
			DatabaseManager.registerDatabase(xmldbImpl);
		} catch( final ClassNotFoundException e ) {
			// Driver registration errors are only logged, so init goes on and the pool remains
			// usable without the XMLDB driver.
			LOG.info("ERROR", e);
		} catch( final InstantiationException e ) {
			LOG.info("ERROR", e);
		} catch( final IllegalAccessException e ) {
			LOG.info("ERROR", e);
		} catch( final XMLDBException e ) {
			LOG.info("ERROR", e);
		}
	}
}
