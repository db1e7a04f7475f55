/*
 * Tests SCI send_message end to end through /sci, and the classes behind it directly. The cases
 * are device and group targets, the cache and reply attributes, error ids 301, 302, 300 and 303,
 * and the device queue executor when its queue is full. The rest cover group names resolved inside
 * the user's space, the factory's choice of command class, and the thread factory.
 */
package com.pelviza.ws.sci;

import static com.pelviza.ws.HostFixture.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelviza.config.core.RCIDeviceBackupCommand;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RCIDeviceDoCustomCommand;
import com.pelviza.config.core.RCIDeviceQuerySettingCommand;
import com.pelviza.config.core.RCIDeviceQueryStateCommand;
import com.pelviza.config.core.RCIDeviceRebootCommand;
import com.pelviza.config.core.RCIDeviceSetFactoryDefaultCommand;
import com.pelviza.config.core.RCIDeviceSetSettingCommand;
import com.pelviza.config.core.RCIDeviceSetStateCommand;
import com.pelviza.config.core.RciUnknownCommand;
import com.pelviza.dms.DeviceCommandTarget;
import com.pelviza.dms.DeviceQueueingFuture;
import com.pelviza.ws.HostFixture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class SendMessageCmdTest
{
	/**
	 * Device ids used by the cases: D3 is answered through group lab, D2 through group east, and
	 * D9 is answered with error 302.
	 */
	private static final String D1 = "00000000-00000000-00000000-00000001";
	private static final String D2 = "00000000-00000000-00000000-00000002";
	private static final String D3 = "00000000-00000000-00000000-00000003";
	private static final String D4 = "00000000-00000000-00000000-00000004";
	private static final String D9 = "00000000-00000000-00000000-00000009";

	/**
	 * Posts one sci_request as acme, with the attributes on send_message, the targets inside
	 * targets, and the command inside an rci_request of version 1.1.
	 */
	private static String sci(String attributes, String targets, String command) throws Exception
	{
		return send("acme", "POST", "/sci", "text/xml", "<sci_request version=\"1.0\"><send_message" + attributes + "><targets>"
			+ targets + "</targets><rci_request version=\"1.1\">" + command + "</rci_request></send_message></sci_request>").body();
	}

	/**
	 * Parses the command into an rci_request element, so the command is its first child.
	 */
	private static Element rciRequest(String command) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(("<rci_request version=\"1.1\">" + command + "</rci_request>").getBytes())).getDocumentElement();
	}

	/**
	 * Runs a GroupCommandTarget synchronously in acme's space, with query_state, and returns what
	 * it writes.
	 */
	private static String groupResults(String groupName, boolean cache) throws Exception
	{
		HostFixture.port();
		GroupCommandTarget target = new GroupCommandTarget("acme/", groupName, rciRequest("<query_state/>"), cache);
		target.call();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		target.writeResults(out);
		return out.toString();
	}

	@Test
	public void sendMessageToDeviceAndGroup() throws Exception
	{
		// Sets speed 7 on D1, then queries with cache="false"; D1's reply must carry speed 7, and
		// group east must nest D2's reply inside a group element.
		sci("", "<device id=\"" + D1 + "\"/>", "<set_setting><pump><speed>7</speed></pump></set_setting>");
		String reply = sci(" cache=\"false\"", "<device id=\"" + D1 + "\"/><group name=\"east\"/>", "<query_setting/>");
		assertTrue(reply, reply.startsWith("<sci_reply version=\"1.0\">\n<send_message>\n<device id=\"" + D1 + "\">\n  <rci_reply version=\"1.1\">\n"
			+ "    <query_setting><pump><speed>7</speed></pump></query_setting>"));
		assertTrue(reply, reply.contains("<group name=\"east\">\n<device id=\"" + D2 + "\">\n  <rci_reply version=\"1.1\">\n    <query_setting>"));
	}

	@Test
	public void asynchReplyRunsTheCommandWithoutResults() throws Exception
	{
		// With reply="asynch", the send_message comes back empty, yet the command still runs, as
		// the later query_state on D2 shows.
		String reply = sci(" reply=\"asynch\"", "<device id=\"" + D2 + "\"/>", "<set_state><valve><open>true</open></valve></set_state>");
		assertEquals("<sci_reply version=\"1.0\">\n<send_message>\n</send_message>\n</sci_reply>\n", reply);
		assertTrue(sci("", "<device id=\"" + D2 + "\"/>", "<query_state/>").contains("<valve><open>true</open></valve>"));
	}

	@Test
	public void invalidTargetIsError301() throws Exception
	{
		// An all target is not a known target kind, so it gets error 301.
		assertTrue(sci("", "<all/>", "<reboot/>").contains("<error id=\"301\">\n    <desc>Invalid target. Unknown target all</desc>"));
	}

	@Test
	public void unprovisionedDeviceIsAnsweredAtOnce() throws Exception
	{
		// An unprovisioned device must be answered within 30 seconds instead of waiting on the
		// device.
		long start = System.nanoTime();
		assertTrue(sci("", "<device id=\"" + D9 + "\"/>", "<query_setting/>").contains("<error id=\"302\">"));
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(30));
	}

	@Test
	public void fullDeviceQueueLosesNoDevice() throws Exception
	{
		HostFixture.port();
		// queueSize is static and read when the executor is built, so it is set to 1 for this
		// executor only and restored at once for other tests.
		int queueSize = DeviceQueueExecutor.queueSize;
		DeviceQueueExecutor.queueSize = 1;
		DeviceQueueExecutor executor = new DeviceQueueExecutor(0, 1, 60, TimeUnit.SECONDS);
		DeviceQueueExecutor.queueSize = queueSize;
		BlockingQueue<DeviceQueueingFuture> completions = new LinkedBlockingQueue<DeviceQueueingFuture>();
		CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		// The held command blocks inside clearResult: it signals started and then waits for
		// release, keeping the executor busy until the test lets it go.
		DeviceQueueingFuture held = new DeviceQueueingFuture(new DeviceCommandTarget(D1,
			new RCIDeviceQueryStateCommand(rciRequest("<query_state/>").getFirstChild()) {
				public void clearResult() {
					started.countDown();
					try { release.await(); } catch(InterruptedException e) { }
				}
			}), completions);
		executor.submit(held);
		started.await();
		DeviceQueueingFuture[] tasks = new DeviceQueueingFuture[4];
		// D1, D2 and the first D4 are submitted while the held task runs; the second D4 is kept
		// back until the end.
		String[] devices = { D1, D2, D4, D4 };
		for(int i = 0; i < tasks.length; i++)
		{
			tasks[i] = new DeviceQueueingFuture(new DeviceCommandTarget(devices[i], DeviceCommandFactory.create(rciRequest("<query_state/>"), true)), completions);
			if(i < 3)
				executor.submit(tasks[i]);
		}
		// D4 found the device queue full: its task is answered at once, with an error
		assertTrue(tasks[2].isDone());
		release.countDown();
		// D1 goes on with its next command although the device queue is full, then D2 runs
		tasks[0].get(10, TimeUnit.SECONDS);
		tasks[1].get(10, TimeUnit.SECONDS);
		// Once the queue has drained, a new task for D4 runs normally.
		executor.submit(tasks[3]);
		tasks[3].get(10, TimeUnit.SECONDS);
	}

	@Test
	public void groupPathsResolveInsideTheSpaceOnly() throws Exception
	{
		// A bare name, "~/lab" and "/acme/lab" must all reach the same group in acme's space: D3
		// answers, and D9 is answered with 302.
		for(String name : new String[] { "lab", "~/lab", "/acme/lab" })
		{
			String results = groupResults(name, true);
			assertTrue(results, results.contains("<device id=\"" + D3 + "\">\n  <rci_reply version=\"1.1\">\n    <query_state>"));
			assertTrue(results, results.contains("<device id=\"" + D9 + "\">\n  <error id=\"302\">"));
		}
		// Another user's path gives error 300, and an unknown name gives "Unknown group"; with
		// cache false, D3 is answered with error 303.
		assertTrue(groupResults("/globex/", true).contains("<error id=\"300\">\n    <desc>Not authorized to group: /globex/</desc>"));
		assertTrue(groupResults("nolab", true).contains("<desc>Unknown group: nolab</desc>"));
		assertTrue(groupResults("lab", false).contains("<device id=\"" + D3 + "\">\n  <error id=\"303\">"));
		ByteArrayOutputStream unresolved = new ByteArrayOutputStream();
		// writeResults without call() writes the group "not responsive" error.
		new GroupCommandTarget("acme/", "lab", rciRequest("<query_state/>"), true).writeResults(unresolved);
		assertTrue(unresolved.toString().contains("<desc>Group lab not responsive.</desc>"));
	}

	@Test
	public void factoryChoosesTheCommandKind() throws Exception
	{
		// Each command element is paired with the class the factory must pick; the do_command
		// target decides between RCIDeviceDoCommand and RCIDeviceDoCustomCommand.
		Object[][] kinds = {
			{ "<query_setting/>", RCIDeviceQuerySettingCommand.class }, { "<set_setting/>", RCIDeviceSetSettingCommand.class },
			{ "<query_state/>", RCIDeviceQueryStateCommand.class }, { "<set_state/>", RCIDeviceSetStateCommand.class },
			{ "<reboot/>", RCIDeviceRebootCommand.class }, { "<set_factory_default/>", RCIDeviceSetFactoryDefaultCommand.class },
			{ "<rci_backup/>", RCIDeviceBackupCommand.class }, { "<do_command target=\"zigbee\"/>", RCIDeviceDoCommand.class },
			{ "<do_command target=\"file_system\"/>", RCIDeviceDoCommand.class }, { "<do_command target=\"acme\"/>", RCIDeviceDoCustomCommand.class },
			{ "<no_such_command/>", RciUnknownCommand.class } };
		for(Object[] kind : kinds)
			assertEquals(kind[1], DeviceCommandFactory.create(rciRequest((String) kind[0]), true).getClass());
		// The flag passed to create is the inverse of getLatest: passing false gives a command
		// whose hasGetLatestOption() is true.
		assertTrue(DeviceCommandFactory.create(rciRequest("<reboot/>"), false).hasGetLatestOption());
	}

	@Test
	public void maxThreadFactoryGivesAThreadThatRunsItsTask() throws Exception
	{
		AtomicBoolean ran = new AtomicBoolean();
		// The thread is started and joined, so ran can only be true if the factory's thread ran
		// the given task.
		ThreadFactory factory = MaxThreadFactoryFactory.newThreadFactory(2);
		Thread thread = factory.newThread(() -> ran.set(true));
		thread.start();
		thread.join();
		assertTrue(ran.get());
	}
}
