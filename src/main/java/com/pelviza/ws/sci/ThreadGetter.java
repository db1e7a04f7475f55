package com.pelviza.ws.sci;

import java.util.concurrent.Callable;

/**
 * Wraps a Runnable; call returns a new, not yet started, thread that runs it.
 */
class ThreadGetter implements Callable {

	private final Runnable runnable;

	public ThreadGetter(Runnable runnable) {
		this.runnable = runnable;
	}
	
	@Override
	public Object call() throws Exception {
		return new Thread(runnable);
	}
	
}
