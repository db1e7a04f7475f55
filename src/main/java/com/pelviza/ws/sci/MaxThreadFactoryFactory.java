package com.pelviza.ws.sci;

/**
 * factory used to generate ThreadFactories for a max number of threads
 *
 */
public class MaxThreadFactoryFactory 
{
	public static MaxThreadFactory newThreadFactory(int maxThreads) 
	{
		// Each call creates a new factory with its own fixed thread pool.
		return new MaxThreadFactory(maxThreads);
	}
}
