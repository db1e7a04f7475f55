package com.pelviza.ws.sci;

import com.pelviza.config.core.RciCommandError;
import com.pelviza.config.util.SystemLog;
import com.pelviza.dms.DeviceCommandTarget;
import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.DeviceQueueingFuture;
import com.pelviza.dms.SoftDevice;
import com.pelviza.dms.SoftDeviceManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import net.embr.util.PropertiesManager;

/**
 * A dynamic thread pool for processing of device command targets.
 *
 *  <p>Each <code>SoftDevice</code> holds its own command queue.  When a command is
 *  submitted for a device that is not already enqueued, the device is placed on the
 *  device queue, so devices are processed in the order in which they are received
 *  (FIFO across devices).</p>
 *  <p>Worker threads take a device from the device queue, run the next command of
 *  that device and then put the device back on the device queue if it still has
 *  commands (or run the device's next command itself while the device queue is full),
 *  or remove it from the device set otherwise.  A debug message is logged
 *  when a device's command queue grows beyond the warning queue size.</p>
 *  <p>Threads are added while fewer than corePoolSize are running, or while fewer than
 *  maximumPoolSize are running and more devices are waiting than threads exist.
 *  Threads above corePoolSize die after being idle for keepAliveTime.</p>
 *
 */
public class DeviceQueueExecutor
{
    public static int minParallelThreads = 10;
    public static int maxParallelThreads = 1000;
	/**
	 * This is the capacity of each device queue, read when an executor is built. The static block
	 * replaces it with the property value (default 6000), so later changes don't resize existing
	 * queues.
	 */
	public static int queueSize = 100;
	public static int warningQueueSize = 500;
	static
	{
		String queueSizeS = PropertiesManager.getInstance().getProperty(
			"server.sendMessage.queueSize",
			"6000");
    	String warningQueueSizeS = PropertiesManager.getInstance().getProperty(
			"server.sendMessage.warnQueueSize",
			"500");
    	// Both parses share one try. If queueSize parses and warnQueueSize doesn't, queueSize
    	// keeps the new value and warningQueueSize stays 500; if queueSize fails, neither changes.
    	try 
    	{
			queueSize = Integer.parseInt(queueSizeS);
			warningQueueSize = Integer.parseInt(warningQueueSizeS);
		} 
    	catch (NumberFormatException nfe) 
		{
			nfe.printStackTrace();
		}
	}
    
    
	// Pool size
	/**
	 * Core number of threads.
	 */
	private volatile int corePoolSize;

	/**
	 * Max number of threads.
	 */
	private volatile int maximumPoolSize;

	/**
	 * Current pool size.
	 */
	private volatile int poolSize;

	/**
	 * Timeout in nanoseconds for idle threads waiting for work. Threads use
	 * this timeout only when there are more than corePoolSize present.
	 * Otherwise they wait forever for new work.
	 */
	private volatile long keepAliveTime;

	/**
	 * Factory for new threads.
	 */
	private volatile ThreadFactory threadFactory;

	/**
	 * Set containing the ids of all devices currently enqueued.
	 */
	private final Set<String> deviceSet;

	/**
	 * Queue used for holding devices with pending commands and handing them off
	 * to worker threads.
	 */
	private final LinkedBlockingQueue<SoftDevice> deviceQueue;

	/**
	 * Lock held on updates to poolSize, the device set and the device queue.
	 */
	private final ReentrantLock mainLock = new ReentrantLock();

	
	/**
	 * Creates a new <tt>DeviceQueueExecutor</tt> with the given initial
	 * parameters and the default thread factory.
	 * @param corePoolSize the number of threads to keep in the pool, even
	 *        if they are idle.
	 * @param maximumPoolSize the maximum number of threads to allow in the
	 *        pool.
	 * @param keepAliveTime when the number of threads is greater than
	 *        the core, this is the maximum time that excess idle threads
	 *        will wait for new tasks before terminating.
	 * @param unit the time unit for the keepAliveTime argument.
	 *
	 * @throws IllegalArgumentException if corePoolSize, or 
	 *         keepAliveTime less than zero, or if maximumPoolSize less than
	 *         or equal to zero, or if corePoolSize greater than
	 *         maximumPoolSize.
	 * @throws NullPointerException if unit is null.
	 */
	public DeviceQueueExecutor (int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit) 
	{
		// Core may be 0, but max must be at least 1 and not below core.
		if (corePoolSize < 0 || maximumPoolSize <= 0
				|| maximumPoolSize < corePoolSize || keepAliveTime < 0)
			throw new IllegalArgumentException();
		this.corePoolSize = corePoolSize;
		this.maximumPoolSize = maximumPoolSize;
		// Kept in nanoseconds because getDevice polls with TimeUnit.NANOSECONDS; 30 seconds
		// becomes 30,000,000,000.
		this.keepAliveTime = unit.toNanos(keepAliveTime);

		this.threadFactory = Executors.defaultThreadFactory();
		this.deviceSet = new HashSet<String>(); 
		// The bound counts devices, not commands, because a device is on the queue at most once.
		this.deviceQueue = new LinkedBlockingQueue<SoftDevice>(
				DeviceQueueExecutor.queueSize);
	}
	
	/**
	 * Executes the given task sometime in the future.  
	 * 
	 * The task is added to the command queue of its device, the device is 
	 * enqueued if it isn't already, and a new thread is added if the pool
	 * is under its size limits.  Errors are added to the device target.
	 * 
	 * @param task - the task to execute
	 */
	public void submit(DeviceQueueingFuture task) 
	{
		DeviceCommandTarget devTarget = task.getDeviceTarget();
	
		RciCommandError ce = null;
		String deviceId = devTarget.getDeviceID();
		try
		{
			// Either a null result or DeviceNotProvisionedException ends as error 302.
			SoftDevice sd = SoftDeviceManager.getInstance().getSoftDevice(deviceId);
			if(sd != null)
			{
				final ReentrantLock mainLock = this.mainLock;
				mainLock.lock();
				
				//try to add task to device queue and put device on device queue
				//if not already enqueued
				try
				{	
					sd.submitCommand(task);// can throw DeviceNotProvisionedException
					// deviceSet marks a device as queued or held by a worker. This check and the
					// worker's empty check in runTask both run under mainLock, so a task added
					// here is never left on a device that no worker will take.
					if(!deviceSet.contains(deviceId))
					{
						deviceSet.add(deviceId);
						sd.setEnqueued(true);
						if(!deviceQueue.offer(sd))
						{
							//the device queue is full: take the task and the device back out
							sd.getCommandQueue().remove(task);
							deviceSet.remove(deviceId);
							sd.setEnqueued(false);
							ce = new RciCommandError("", 300, 1,
									"Unable to add device to device processing queue");
	
						}
					}
				} // device added to the queue or up to thread pool to get it there
				finally
				{
					// This is in finally, so a worker may be added even when submitCommand threw.
					mainLock.unlock();
					
					//add a worker to the thread pool if under the pool size
					addIfUnderPoolSize();
				}
			}
			else
			{
				ce = new RciCommandError("", 302, 1,
					"Device not provisioned");
			}
		}
		catch (DeviceNotProvisionedException dnpe)
		{
			ce = new RciCommandError("", 302, 1,
				"Device not provisioned");
		}
		catch (Exception e)
		{
			ce = new RciCommandError("", 300, 1,
				e.getMessage());
		}
		// Every failure path ends here: exceptions become errors on the target instead of reaching
		// the caller.
		if(ce != null)
		{
			devTarget.addError(ce);
			//the task won't run: complete it so that the caller isn't kept waiting
			task.cancel(false);
			return;
		}

		
	}
	

	/**
	 * Starts at most one thread per call and returns whether it did; submit ignores the result.
	 */
	private boolean addIfUnderPoolSize() 
	{
		Thread t = null;
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		try 
		{
			// add a thread if under the core size, or under the max size
			// while more devices are waiting than threads exist
			int c = poolSize;
			// With core 10 and max 1000, a pool of 10 threads facing 12 waiting devices gets an
			// 11th thread.
			if (c < corePoolSize 
					|| (c < maximumPoolSize && c < deviceQueue.size()))
				t = addThread();
		}
		finally 
		{
			mainLock.unlock();
		}
		if (t == null)
			return false;
		// The thread is started only after mainLock is released.
		t.start();
		return true;
	

	}
	
	/**
	 * Creates a new, not yet started, worker thread and counts it
	 * in the pool size.  Call only while holding mainLock.
	 */
	private Thread addThread() 
	{
		// poolSize counts the thread before it starts; a null from the factory leaves poolSize
		// unchanged and starts nothing.
		ThreadProcessor w = new ThreadProcessor ();
		Thread t = threadFactory.newThread(w);
		if (t != null) 
		{
			w.thread = t;
			poolSize++;
		}
		return t;
	}

	/**
	 * Performs bookkeeping for a finished worker: decrements the pool
	 * size and interrupts the worker if it is idle.
	 * 
	 * @param w worker
	 */
	void threadDone (ThreadProcessor w) 
	{
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		try 
		{
			// Runs once per worker from its finally, whether the worker exited normally or by
			// exception.
			poolSize--;
			w.interruptIfIdle();
		} 
		finally 
		{
			mainLock.unlock();
		}
	}
	
	// Worker queue
	/**
	 * Class ThreadProcessor mainly maintains interrupt control state for
	 * threads running in executor.  The state is managed in a stylized
	 * way that uses simple mutex.
	 */
	private class ThreadProcessor implements Runnable 
	{

		/**
		 * Lock to prevent interrupts while a command is running.
		 */
		private final ReentrantLock runLock = new ReentrantLock();

		/**
		 * Thread this worker is running in.  Acts as a final field,
		 * but cannot be set until thread is created.
		 */
		Thread thread;

		/**
		 * Run the processing task
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run () 
		{
			try 
			{
				SoftDevice softDevice = null;
				// A worker exits only when getDevice returns null, that is, when a thread above
				// core size stays idle for keepAliveTime.
				while ((softDevice = getDevice()) != null) 
				{
					while (runTask(softDevice));
					softDevice = null;
				}
			}
			catch(Throwable t)
			{
				SystemLog.debug("Error processing device command " +
					"exception = " + t.getClass().getName() + " " +
					"exception message = " + t.getMessage());
				// Rethrown after logging; the finally still removes the worker from poolSize.
				throw new RuntimeException(t);
			} 
			finally 
			{
				threadDone(this);
			}
		}


		/**
		 * Performs the actual work for processing a device
		 * 
		 * @param softDevice
		 * @return true when the device has more commands but the device queue is full,
		 *         so the device stays with this worker
		 */
		private boolean runTask (SoftDevice softDevice) 
		{
			boolean kept = false;
			final ReentrantLock runLock = this.runLock;
			// runLock is held while a command runs so that interruptIfIdle cannot interrupt it
			// midway.
			runLock.lock();
			try 
			{
				// clear any pending interrupt before running the command
				Thread.interrupted();
				if (softDevice != null) 
				{
					BlockingQueue<DeviceQueueingFuture> queue = softDevice.getCommandQueue();
					DeviceQueueingFuture task = queue.poll();
					if(task != null)
					{
						// Runs outside mainLock, so other devices can be submitted and served
						// while this command waits on its device.
						task.run();
				
						final ReentrantLock mainLock = DeviceQueueExecutor.this.mainLock;
						//remove or requeue the device
						mainLock.lock();
						try
						{
							// This only logs, each time a command finishes with more than
							// warningQueueSize (default 500) commands still waiting; nothing is
							// rejected.
							if(queue.size() > warningQueueSize)
									SystemLog.debug("Device " + softDevice.getDeviceId() + 
										" command queue size = " + queue.size());
							if(!queue.isEmpty())
							{
								// If the device queue is full, the device stays with this worker
								// (kept is true) instead of being dropped, so its commands still
								// run.
								kept = !deviceQueue.offer(softDevice);
							}
							else
							{
								// The emptiness check and this removal share mainLock with submit,
								// so a command submitted in between puts the device back on the
								// queue.
								deviceSet.remove(softDevice.getDeviceId());
								softDevice.setEnqueued(false);
							}
						}
						finally
						{
							mainLock.unlock();						
						}
					}
				}
			}
			finally 
			{
				runLock.unlock();
			}
			return kept;
		}

		/**
		 * Acquires the next device.  Threads above the core pool size wait
		 * at most keepAliveTime, the others wait until a device is available.
		 * 
		 * @return SoftDevice or null if worker must exit
		 */
		SoftDevice getDevice () 
		{
			// Interrupts never end the worker; only a timed poll that comes back empty does.
			for (;;) 
			{
				try 
				{
					SoftDevice ret;
					if (poolSize > corePoolSize) 
					{
						ret = deviceQueue.poll(keepAliveTime,
								TimeUnit.NANOSECONDS);
						if(ret == null)
						{
							return null;
						}
					} 
					else
					{
						ret = deviceQueue.take();
					}
					return ret;
				} 
				catch (InterruptedException ie) 
				{
					//interrupted while waiting, try again
				}
			}
		}


		/**
		 * Interrupts this thread if not currently running a command.
		 */
		void interruptIfIdle () 
		{
			final ReentrantLock runLock = this.runLock;
			// tryLock fails while runTask holds runLock, so a running command is never interrupted
			// here.
			if (runLock.tryLock()) 
			{
				try 
				{
					thread.interrupt();
				} 
				finally 
				{
					runLock.unlock();
				}
			}
		}
	}


	

}
