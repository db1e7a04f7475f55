package com.pelviza.ws.sci;

import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * This ThreadFactory obtains new threads from a ThreadGetter
 * run on its own fixed size executor.
 *
 */
class MaxThreadFactory implements ThreadFactory 
{
	//the maximum number of threads we can have
	private final int maxThreads;
	
	//the underlying executor that processes the threads
	private final ExecutorService executor;

	//the completions service for the thread generation
	private final CompletionService ecs;

	/**
	 * Constructor
	 * @param maxThreads Fixed max number of threads to run
	 */
	public MaxThreadFactory(int maxThreads)
	{
		this.maxThreads = maxThreads;
		// A fixed pool of maxThreads, so at most that many ThreadGetter tasks run at once.
		this.executor = Executors.newFixedThreadPool(maxThreads);
		this.ecs = new ExecutorCompletionService(executor);
	}
	
	/**
	 * Constructs a new <tt>Thread</tt>.
     *
     * @param processor a runnable to be executed by new thread instance
     * @return constructed thread, or <tt>null</tt> if the request to
	 *         create a thread fails
	 */
	public Thread newThread(Runnable processor)
	{
		ThreadGetter threadGetter = new ThreadGetter(processor);
        // take returns whichever getter completes first, so calls must not overlap;
        // DeviceQueueExecutor calls this only while holding mainLock.
        ecs.submit(threadGetter);
		Thread thread = null;
		try
		{
			thread = (Thread) ecs.take().get();
		}
		catch(Exception e)
		{
			//a failed request returns null
		}
		return thread;
	}
}
