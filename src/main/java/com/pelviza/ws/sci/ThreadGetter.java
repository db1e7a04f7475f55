package com.pelviza.ws.sci;

import java.util.concurrent.Callable;

/**
 * Wraps a Runnable without keeping it; call always returns null and runs nothing.
 */
class ThreadGetter implements Callable {

	public ThreadGetter(Runnable t) {
		
	}
	
	@Override
	public Object call() throws Exception {
		return null;
	}
	
}
