package com.pelviza.ws.sci;

import com.pelviza.config.core.RCIDeviceBackupCommand;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RCIDeviceDoCustomCommand;
import com.pelviza.config.core.RCIDeviceQuerySettingCommand;
import com.pelviza.config.core.RCIDeviceQueryStateCommand;
import com.pelviza.config.core.RCIDeviceRebootCommand;
import com.pelviza.config.core.RCIDeviceSetFactoryDefaultCommand;
import com.pelviza.config.core.RCIDeviceSetSettingCommand;
import com.pelviza.config.core.RCIDeviceSetStateCommand;
import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciUnknownCommand;
import com.pelviza.config.util.XmlHelper;

import java.io.IOException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generate an RCI command given the inbound RCI document and indicate
 * if execution shoudld be delayed until device repsonse completes or not.
 * If a command has the cache="true" attribute, then don't wait for a response.
 *
 */
public class DeviceCommandFactory
{
	/**
	 * Builds the command from the last element child of rciReq and returns null if rciReq has no
	 * element child. cache=true turns the get-latest option off.
	 */
	public static RciCommand create(Node rciReq, boolean cache) throws IOException {
		Node rciCommand = null;
		RciCommand command = null;
             
        NodeList nl = rciReq.getChildNodes();
		// Only the last element child is kept; text, comments and earlier elements are ignored.
		for(int n = 0; n < nl.getLength(); n++)
		{
			Node node = nl.item(n);
			if(node.getNodeType() == Node.ELEMENT_NODE)
				rciCommand = node;
		}
		if(rciCommand == null)
			return null;
		String nodeName = rciCommand.getNodeName();
		if(nodeName.equals("query_setting"))
		{
			command = new RCIDeviceQuerySettingCommand(rciCommand);
		}
		else if(nodeName.equals("set_setting"))
		{
			command = new RCIDeviceSetSettingCommand(rciCommand);
		}
		else if(nodeName.equals("query_state"))
		{
			command = new RCIDeviceQueryStateCommand(rciCommand);
		}
		else if(nodeName.equals("set_state"))
		{
			command = new RCIDeviceSetStateCommand(rciCommand);
		}
		else if(nodeName.equals("reboot"))
		{
			command = new RCIDeviceRebootCommand(rciCommand);
		}
		else if(nodeName.equals("set_factory_default"))
		{
			command = new RCIDeviceSetFactoryDefaultCommand(rciCommand);
		}
		else if(nodeName.equals("rci_backup"))
		{
			command = new RCIDeviceBackupCommand(rciCommand);
		}
		else if(nodeName.equals("do_command"))
		{
			String targetName = XmlHelper.getAttribute(rciCommand, "target");
			//zigbee and file_system targets use the standard do command,
			//any other target gets a custom command built from the whole request
			if(targetName.equals("zigbee") || targetName.equals("file_system")) 
				command = new RCIDeviceDoCommand(rciCommand);
			else
				command = new RCIDeviceDoCustomCommand(rciReq);
		}
		else
		{
			// An unrecognised element name still yields a command, so null comes back only when
			// rciReq has no element child.
			command = new RciUnknownCommand(rciCommand);
		}

		// GroupCommandTarget refuses offline devices only when this option is set, which is when
		// cache is false.
		command.setGetLatestOption(!cache);
		return command;
	}
}
