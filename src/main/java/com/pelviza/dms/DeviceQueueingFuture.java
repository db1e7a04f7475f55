/*
 * Wraps a DeviceCommandTarget as a FutureTask whose done() hook adds the future itself to a shared
 * completion queue. A consumer taking from that queue therefore gets each finished target, whether
 * it returned, threw or was cancelled, and can reach its results through getDeviceTarget().
 */
package com.pelviza.dms;

import com.pelviza.ws.sci.DeviceFutureTarget;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;

/**
 * Runs a device target and, once done, puts itself on the completion queue.
 */
public class DeviceQueueingFuture extends FutureTask<Object> implements DeviceFutureTarget
{
	private final DeviceCommandTarget deviceTarget;
	private final BlockingQueue<DeviceQueueingFuture> completionQueue;

	public DeviceQueueingFuture(DeviceCommandTarget deviceTarget, BlockingQueue<DeviceQueueingFuture> completionQueue)
	{
		super(deviceTarget);
		this.deviceTarget = deviceTarget;
		this.completionQueue = completionQueue;
	}

	public DeviceCommandTarget getDeviceTarget()
	{
		return deviceTarget;
	}

	@Override
	protected void done()
	{
		completionQueue.add(this);
	}
}
