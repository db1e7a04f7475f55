/*
 * Runs one RCI command against one soft device and reports the outcome as a device element. call()
 * first checks group membership, then passes the command to a CallableSoftDeviceTarget. Each
 * failure is recorded as an RciCommandError, and the answered flag is set on success. writeResults
 * reads that shared state afterwards: recorded errors come first, then the command's reply if the
 * device answered. If writeResults runs before call() has finished, or without call() at all, a
 * "not responsive" error is written.
 */
package com.pelviza.dms;

import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciCommandError;
import com.pelviza.config.util.XmlHelper;
import com.pelviza.ws.sci.CallableSoftDeviceTarget;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.embr.dp.apisrvint.Group;

/**
 * Command target that runs an RCI command on one device, which must belong
 * to the group when one is given.
 */
public class DeviceCommandTarget implements CommandTarget
{
	private final String deviceId;
	private final Group group;
	private final RciCommand command;
	/**
	 * A copy-on-write list and a volatile flag make what call() sets on an executor thread visible
	 * to the thread that later runs writeResults.
	 */
	private final List<RciCommandError> errors = new CopyOnWriteArrayList<RciCommandError>();
	private volatile boolean answered = false;

	public DeviceCommandTarget(String deviceId, RciCommand command)
	{
		this(deviceId, null, command);
	}

	public DeviceCommandTarget(String deviceId, Group group, RciCommand command)
	{
		this.deviceId = deviceId;
		this.group = group;
		this.command = command;
	}

	public String getDeviceID()
	{
		return deviceId;
	}

	public void addError(RciCommandError error)
	{
		errors.add(error);
	}

	/**
	 * Sends the command to the soft device and returns the command.
	 */
	public Object call() throws Exception
	{
		// A device outside the given group gets error 300 and is never contacted; the two-argument
		// constructor passes a null group, which skips this check.
		if(group != null && !group.getMembers().contains(deviceId))
		{
			addError(new RciCommandError("", 300, 1, "Device " + deviceId + " not in group."));
			return command;
		}
		try
		{
			new CallableSoftDeviceTarget(command, SoftDeviceManager.getInstance().getSoftDevice(deviceId)).call();
			// Reached only when the soft device call returns without throwing, so any exception
			// leaves answered false.
			answered = true;
		}
		catch (DeviceNotProvisionedException dnpe)
		{
			addError(new RciCommandError("", 302, 1, "Device not provisioned"));
		}
		catch (Exception e)
		{
			// Any other failure becomes error 303 carrying the exception's message; a null message
			// gives an empty desc, because RciCommandError writes "" for null.
			addError(new RciCommandError("", 303, 1, e.getMessage()));
		}
		return command;
	}

	public void writeResults(OutputStream output) throws IOException
	{
		StringBuilder sb = new StringBuilder("<device id=\"" + XmlHelper.escape(deviceId) + "\">\n");
		for(RciCommandError error : errors)
			error.toXml(sb, "  ");
		// The reply or the not-responsive error is written only when no error was recorded. For
		// example, if call() never ran, errors is empty and answered is false, so error 300
		// "Device X not responsive." is written.
		if(errors.isEmpty())
		{
			if(answered)
				command.resultToXml(sb, "  ");
			else
				new RciCommandError("", 300, 1, "Device " + deviceId + " not responsive.").toXml(sb, "  ");
		}
		sb.append("</device>\n");
		output.write(sb.toString().getBytes());
	}
}
