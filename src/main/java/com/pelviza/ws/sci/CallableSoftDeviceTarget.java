package com.pelviza.ws.sci;

import com.pelviza.config.core.RciCommand;
import com.pelviza.config.util.SystemLog;
import com.pelviza.dms.SoftDevice;

import java.util.concurrent.Callable;

/**
 * Class that allows submission of <code>SoftDevice</code> targets to an
 * <code>Executor</code>
 *
 */
public class CallableSoftDeviceTarget implements Callable
{
	private RciCommand command = null;
	private SoftDevice sd = null;
	
	public CallableSoftDeviceTarget(RciCommand command, SoftDevice sd) 
	{
		this.command = command;
		this.sd = sd;
	}
	

	//-----------------------------------------------------------------------
	//Methods from Callable
	//
	
	/**
     * Sends the command to the soft device and returns the command.
     * 
     * @see java.util.concurrent.Callable#call()
     */
	public Object call() throws Exception 
	{
		// Clears any earlier result, so the returned command carries only this device's reply.
		command.clearResult();

		SystemLog.debug("Sending " + command.getName() + " command to soft device " + 
			sd.getDeviceId());

		//send the command to the soft device and await reply
		sd.doCommand(command);
		
		// Returns the command itself; the caller reads the reply from it once doCommand has
		// returned.
		return command;
	}

	
}
