package com.pelviza.dms;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * A target of a send_message command: runs the command and writes its results.
 */
public interface CommandTarget extends Callable<Object>
{
	/**
	 * May be called after call() or without it; a target that never ran must still write a
	 * well-formed part of the reply.
	 */
	public void writeResults(OutputStream output) throws IOException;
}
