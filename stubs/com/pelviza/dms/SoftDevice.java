// Stand-in for a device behind the device management server: its command queue, and its
// settings, state and files held in memory, from which it answers each RCI command.
package com.pelviza.dms;

import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciCommandError;
import com.pelviza.config.util.XmlHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.embr.dp.db.DeviceInformationManager;

import org.w3c.dom.Element;

public class SoftDevice
{
	private final String deviceId;
	private final BlockingQueue<DeviceQueueingFuture> commandQueue = new LinkedBlockingQueue<DeviceQueueingFuture>();
	private final Map<String, Map<String, String>> settings = new TreeMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> state = new TreeMap<String, Map<String, String>>();
	private final Map<String, String> files = new TreeMap<String, String>();
	private volatile boolean enqueued;

	SoftDevice(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public BlockingQueue<DeviceQueueingFuture> getCommandQueue()
	{
		return commandQueue;
	}

	public void submitCommand(DeviceQueueingFuture task)
	{
		commandQueue.add(task);
	}

	public void setEnqueued(boolean enqueued)
	{
		this.enqueued = enqueued;
	}

	/**
	 * Answers the command; a device that is not connected can't give its latest values.
	 */
	public synchronized void doCommand(RciCommand command) throws Exception
	{
		if(command.hasGetLatestOption() && !DeviceInformationManager.getInstance().isConnected(deviceId))
			throw new Exception("Device " + deviceId + " not connected.");
		Element cmd = (Element) command.getCommandNode();
		String name = command.getName();
		StringBuilder sb = new StringBuilder();
		switch(name)
		{
			case "query_setting": case "rci_backup": query(settings, cmd, sb); break;
			case "set_setting": set(settings, cmd, sb); break;
			case "query_state": query(state, cmd, sb); break;
			case "set_state": set(state, cmd, sb); break;
			case "set_factory_default": settings.clear(); break;
			case "reboot": state.clear(); break;
			case "do_command": fileSystem(cmd, sb); break;
			default: error(sb, "Unknown command " + name);
		}
		String target = cmd.hasAttribute("target") ? " target=\"" + XmlHelper.escape(cmd.getAttribute("target")) + "\"" : "";
		command.setResult("<" + name + target + ">" + sb + "</" + name + ">");
	}

	private static void query(Map<String, Map<String, String>> store, Element cmd, StringBuilder sb)
	{
		Collection<String> groups = new ArrayList<String>();
		for(Element g : XmlHelper.getChildren(cmd))
			groups.add(g.getTagName());
		for(String g : groups.isEmpty() ? store.keySet() : groups)
		{
			sb.append('<').append(g).append('>');
			for(Map.Entry<String, String> f : store.getOrDefault(g, Map.of()).entrySet())
				sb.append('<').append(f.getKey()).append('>').append(XmlHelper.escape(f.getValue())).append("</").append(f.getKey()).append('>');
			sb.append("</").append(g).append('>');
		}
	}

	private static void set(Map<String, Map<String, String>> store, Element cmd, StringBuilder sb)
	{
		for(Element g : XmlHelper.getChildren(cmd))
		{
			Map<String, String> fields = store.computeIfAbsent(g.getTagName(), k -> new TreeMap<String, String>());
			for(Element f : XmlHelper.getChildren(g))
				fields.put(f.getTagName(), f.getTextContent());
			sb.append('<').append(g.getTagName()).append("/>");
		}
	}

	//the only do_command target of this device: put_file and get_file on its files
	private void fileSystem(Element cmd, StringBuilder sb)
	{
		if(!"file_system".equals(cmd.getAttribute("target")))
		{
			error(sb, "Unknown target " + cmd.getAttribute("target"));
			return;
		}
		for(Element op : XmlHelper.getChildren(cmd))
		{
			String file = op.getAttribute("name");
			String tag = "<" + op.getTagName() + " name=\"" + XmlHelper.escape(file) + "\"";
			if("put_file".equals(op.getTagName()))
			{
				files.put(file, op.getTextContent());
				sb.append(tag).append("/>");
			}
			else if("get_file".equals(op.getTagName()) && files.containsKey(file))
				sb.append(tag).append('>').append(XmlHelper.escape(files.get(file))).append("</get_file>");
			else
				error(sb, "Can't " + op.getTagName() + " " + file);
		}
	}

	private static void error(StringBuilder sb, String description)
	{
		new RciCommandError("", 1, 1, description).toXml(sb, "");
	}
}
