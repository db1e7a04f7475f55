package com.pelviza.ws.sci;

import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciCommandError;
import com.pelviza.dms.CommandTarget;
import com.pelviza.dms.DeviceCommandTarget;
import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.SoftDeviceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.Group;
import net.embr.dp.apisrvint.GroupManager;
import net.embr.dp.db.DeviceInformationManager;

import org.w3c.dom.Element;

/**
 * Command target that runs an RCI request on every device of a group.
 */
public class GroupCommandTarget implements CommandTarget
{
	//The userNameSpace of the user who started the job.  One only run
	//commands for device owned by users in their namespace
	String userNameSpace = null;
	
	/**
	 * The group name
	 */
	private String groupName = null;
	
	/**
	 * The group
	 */
	private volatile Group group = null;
	
	/**
	 * The error encountered set in call if there is an error (getting the group)
	 * from the Group Manager 
	 */
	private volatile RciCommandError groupError = null;
	
	//results of device commands
	private ConcurrentHashMap<String, StringBuilder> deviceResults = new ConcurrentHashMap<String, StringBuilder>();
	
	private Element rciReq;
	private boolean cache;
	
	/**
	 * Constructor
	 * 
	 * @param groupName
	 */
	public GroupCommandTarget(String userNameSpace, String groupName, Element rciReq, boolean cache)
	{
		this.userNameSpace = userNameSpace;
		this.groupName = groupName;
		this.rciReq = rciReq;
		this.cache = cache;
	}

	//-----------------------------------------------------------------------
	//Methods from Callable
	//
	
	/**
     * Executes the <code>CommandTarget</code> and processes the devices response.
     * 
     * @see java.util.concurrent.Callable#call()
     */
	public Object call() throws Exception
	{
		//get the members of the group
		try
		{
			//first off if the user is trying to use the root as a group
			//this isn't valid
			//if they use /, ~/ or ~ then just strip off one "/" or equivalent
			String targetGroup = null;
			// Only the bare root is rejected; every other name is made to end in "/", so "~/g"
			// becomes "~/g/".
			if(groupName.equals("/"))
			{
				throw new Exception("Invalid target group name: " + groupName);
			}
			else if(groupName.endsWith("/"))
				targetGroup = groupName;
			else 
				targetGroup = groupName + "/";

			//now convert ~/ to the username
			String commandGroupPath = null;
			// Relative forms resolve against the namespace: with namespace "ns/", the names "~/g",
			// "~g" and "g" all give "ns/g/".
			if(targetGroup.startsWith("/"))
			{
				//fully qualified - drop leading "/"
				commandGroupPath = targetGroup.substring(1);
				//check authorization
				if(userNameSpace.length() > 0)
				{
					boolean authorized = false;
					if(commandGroupPath.startsWith(userNameSpace))
					{
						// The slash test passes only when the character at index namespace length
						// minus 1 is "/". With namespace "ns/" and group "/ns/g", the path "ns/g/"
						// gives substring "/g/", index 0, so access is authorized.
						int slash = commandGroupPath.substring(userNameSpace.length()-1).indexOf("/");
						if(slash == 0)	//i.e. commandGroupPath starts with /
							authorized = true;
					}
					if(!authorized)
						throw new Exception("Not authorized to group: " + groupName);
				}
			}	
			else if (targetGroup.startsWith("~/"))
				//relative to users homespace
				commandGroupPath = userNameSpace + targetGroup.substring(2);
			else if (targetGroup.startsWith("~"))
				//relative to users homespace w/o "/"
				commandGroupPath = userNameSpace + targetGroup.substring(1);
			else
				//relative to namespace
				commandGroupPath = userNameSpace + targetGroup;
			
			group = ((GroupManager)ServerInfo.getInstance().getExtension("GroupManager")).getGroup(commandGroupPath);
			if(null == group)
			{
			     throw new Exception("Unknown group: " + groupName);
			}
		}
		catch (Exception e)
		{
			// A group that can't be resolved is recorded, not thrown; call still returns TRUE and
			// writeResults outputs only this error.
			groupError = new RciCommandError("", 300, 1, e.getMessage());
			//the error is written out by writeResults
			return Boolean.TRUE;
		}
		
		Collection<String> devices = group.getMembers();
		Iterator<String> di = devices.iterator();
		DeviceCommandCompletionService cs = SingleMaxThreadExecutor.getCompletionService();
	
		//submit to the completion service, the requested command 
		//to the specified devices
		int numTasks = 0;
		while(di.hasNext())
		{
			String deviceId = di.next();
			
			RciCommandError commandError = null;
			boolean online = false;
			RciCommand command = null;
			try
			{
				// A fresh command is built per device, since each command holds the result for one
				// device.
				command = DeviceCommandFactory.create(rciReq, cache);
				online = DeviceInformationManager.getInstance().isConnected(deviceId);
				// Offline devices are refused only when the latest values are wanted; with
				// cache=true they are still submitted.
				if (!online && command.hasGetLatestOption()) {
					commandError = new RciCommandError("", 303, 1,
							"Device " + deviceId + " not connected.");
				} else {
					// Called only for its exception, so an unprovisioned device is reported here
					// and is not counted in numTasks.
					SoftDeviceManager.getInstance().getSoftDevice(deviceId);	// throws DeviceNotProvisionedException
					cs.submit(new DeviceCommandTarget(deviceId, command));
					// Only submitted devices are counted, so the collection loop waits for exactly
					// that many completions.
					numTasks++;
				}
			}
			catch (DeviceNotProvisionedException dnpe)
			{
				commandError = new RciCommandError("", 302, 1,
					"Device not provisioned");
			}

			//keep the error under its device
			if(commandError != null)
			{
				StringBuilder reply = new StringBuilder();
				commandError.toXml(reply, "  ");
				deviceResults.put(deviceId, reply);
			}
		}

		//process the completed responses, one per submitted device
		Future future = null;
		RciCommand resultCommand = null;
		// Each wait lasts up to 60 s, so 5 slow devices can take up to 5 minutes. A single timeout
		// stops collection, and devices still missing are reported as not responsive.
		for(int i = 0; i < numTasks; i++)
		{
			future = null;
			try 
			{
				future = cs.poll(60, TimeUnit.SECONDS);
				//if it timed out then we're done
				if (future == null) 
				{
					break;
				}
			
				//process the completed future, keeping its reply under its device
				StringBuilder reply = null;
				// get rethrows a failed command; the catch logs it and moves on, leaving that
				// device without a reply.
				resultCommand = (RciCommand) future.get();
				reply = new StringBuilder();
				// A null result still stores an empty reply, which writeResults reports as not
				// responsive.
				if(resultCommand != null)
					resultCommand.resultToXml(reply, "  ");
				// Replies are stored under the device each future served, not in completion order.
				deviceResults.put(((DeviceFutureTarget) future).getDeviceTarget().getDeviceID(), reply);
			} 
			catch (Exception e1) 
			{
				e1.printStackTrace();
			}  
		}
		
		return Boolean.TRUE;
	}


	/**
     * Write out the results of the command command target
     * 
     * @param output The outputStream to write the results to
     * @throws IOException when the output stream write throws an IOException
     * @see CommandTarget
     */
	public void writeResults(OutputStream output) throws IOException
	{
		//output the group start tag
		output.write(("<group name=\"" + escapeXml(groupName) + "\">\n").getBytes());
		
		//if the group was not a valid group, or call hasn't resolved it yet, then output the error
		//and exit
		RciCommandError error = (group == null && groupError == null)
			? new RciCommandError("", 300, 1, "Group " + groupName + " not responsive.") : groupError;
		if(error != null)
		{
			StringBuilder errorXml = new StringBuilder();
			error.toXml(errorXml, "  ");
			output.write(errorXml.toString().getBytes());	
		}
		else
		{
			//now output the device replies
			for(String deviceId : group.getMembers())
			{
				// Every member gets a device element; a missing or empty reply is replaced by a
				// not-responsive error.
				StringBuilder reply = deviceResults.get(deviceId);
			
				output.write(("<device id=\"" + escapeXml(deviceId) + "\">\n").getBytes());
				//if we didn't get any results from the device, then it didn't respond
				if(reply == null || reply.length() == 0) 
				{
					if(reply == null)
						reply = new StringBuilder();
					RciCommandError ce 
						= new RciCommandError("", 300, 1, 
							"Device " + deviceId + " not responsive.");
					ce.toXml(reply, "  ");
				}
				output.write(reply.toString().getBytes());
				output.write("</device>\n".getBytes());
			}
		}
			
		//output the xml footer
		output.write("</group>\n".getBytes());
	}

	//escape text written into an xml attribute
	private static String escapeXml(String value)
	{
		if(value == null)
			return null;
		// "&" is replaced first so the entities added after it are not escaped again; a<b&c
		// becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\"", "&quot;");
	}
}
