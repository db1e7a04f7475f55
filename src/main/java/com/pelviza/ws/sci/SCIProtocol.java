package com.pelviza.ws.sci;

/**
 * This class is used to define constants used in the SCI protocol.
 * 
 *
 */
public final class SCIProtocol 
{
	/*
	 * SCI Request element tag
	 */
	public static final String SCI_REQUEST_DOC = "sci_request";

	/*
	 * SCI Reply element tag
	 */
	public static final String SCI_REPLY_DOC = "sci_reply";

	/*
	 * Version attribute of the SCI request doc
	 */
	public static final String VERSION_ATTR = "version";

	/*
	 * The current supported version
	 */
	public static final String CURRENT_VERSION = "1.0";
	
	/*
	 * The send message element tag
	 */
	public static final String SEND_MESSAGE_CMD = "send_message";

	/*
	 * The cache attribute - Used to flag immediate command as opposed 
	 * waiting for the latest device responses
	 */
	public static final String CACHE_ATTR = "cache";
	
	/*
	 * The reply attribute - used to specity synch, asynch or none. Dictates 
	 * the commands response.
	 */
	public static final String REPLY_ATTR = "reply";			
	/**
	 * These are the values REPLY_ATTR may take, spelt "synch" and "asynch", not "sync" and
	 * "async".
	 */
	public static final String REPLY_ATTR_SYNCH = "synch";		
	public static final String REPLY_ATTR_ASYNCH = "asynch";	
	public static final String REPLY_ATTR_NONE = "none";		
}
