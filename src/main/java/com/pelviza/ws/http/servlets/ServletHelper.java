/*
 * Static helpers that servlets use to identify the caller and scope its access: reading the
 * container's authenticated principal, parsing an HTTP Basic Authorization header, sending a Basic
 * challenge, and resolving a user's admin space from ConfigDB. The admin space is the prefix the
 * servlet adds to collection paths, so an empty result means unscoped access, and every failure is
 * reported as PermissionDeniedException.
 */
package com.pelviza.ws.http.servlets;

import java.io.IOException;
import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.Administrator;
import net.embr.dp.apisrvint.GroupManager;
import net.embr.dp.db.ConfigDB;

import org.exist.security.PermissionDeniedException;
import org.exist.util.Base64Decoder;

public class ServletHelper 
{
	/**
	 * Returns null when the container has authenticated no principal for this request.
	 */
	public static String getUsername(HttpServletRequest request)
	{
		String username = null;
		
		Principal principal = request.getUserPrincipal();
		if (principal != null)
		{
			username = principal.getName();
		}
		return username;
	}
	   
    /**
     * Results go into the two caller-owned builders, which are cleared first, so a missing header
     * leaves both empty rather than holding earlier contents.
     */
    public static void getBasicCredentials(HttpServletRequest request, StringBuilder username, StringBuilder password)
    {    		
    	String auth = request.getHeader("Authorization");
		
    	username.setLength(0);
		password.setLength(0);
		
    	if(auth != null) 
		{						
			// Get encoded user and password, comes after "Basic "
			String userpassEncoded = auth.substring(6);

			// Decode it
			Base64Decoder dec = new Base64Decoder();
			
			dec.translate(userpassEncoded);
			
			String userpassDecoded = new String(dec.getByteArray());
			
			// split into user and password at the first ':'
			int i = userpassDecoded.indexOf(':');
			
			// Splits only at the first colon, so a decoded "user:p:w" gives username "user" and
			// password "p:w"; with no colon the whole string is the username and the password
			// stays empty.
			username.append((i < 0) ? userpassDecoded : userpassDecoded.substring(0, i));
			
			if (i >= 0) 
				password.append(userpassDecoded.substring(i + 1));
		}							
    }

    public static void sendBasicChallenge(HttpServletResponse response) throws IOException	
    {
    	// The header must be set before sendError, because sendError commits the response and
    	// headers added later are not sent.
    	response.setHeader("WWW-Authenticate", "Basic realm=\"exist\"");
    	response.sendError(HttpServletResponse.SC_UNAUTHORIZED);    	
    }
    
    public static String getUserNameSpace(String username) throws PermissionDeniedException
    {
    	String userNameSpace = "";
    	
    	// The admin user gets an empty space, which means no prefix, without any ConfigDB lookup.
    	if ("admin".equals(username))
    	{
    		userNameSpace = "";
    	} else
    	{    		
	    	
	    	ConfigDB db = new ConfigDB();
	    	Administrator admin = (Administrator) db.administrator.get(username);
	    	if (admin == null) throw new PermissionDeniedException("Unknown user '" + username + "'");
	    	
	    	userNameSpace = admin.getAdminSpace();
	    	
	    	if (userNameSpace.length() == 0) throw new PermissionDeniedException("User '" + username + "' not assigned an adminspace.");
	    	
	    	// A space of "/" also maps to empty, so it is as unscoped as admin.
	    	if ("/".equals(userNameSpace))  
	    	{
	    		userNameSpace = "";
	    	}
	    	else
	    	{
	    		GroupManager groupManager = null;
	    		List groupNames;
	    		
	    		try
	    		{
	    			// check if group exists/available. If it doesn't, this should throw an exception.
	    			groupManager = (GroupManager)ServerInfo.getInstance().getExtension("GroupManager");
	    			groupNames = groupManager.getGroupNames(userNameSpace);
	    			// An empty or null group list is thrown so it reaches the same catch; any
	    			// failure here, including a null GroupManager extension, becomes one
	    			// PermissionDeniedException.
	    			if ((groupNames == null) || (groupNames.size() == 0)) throw new Exception();
	    		} catch (Exception ex)
	    		{
	    			throw new PermissionDeniedException("Adminspace for user '" + username + "' not available.");
	    		}
	    	}
    	}
    	
    	return userNameSpace;
    }
}
