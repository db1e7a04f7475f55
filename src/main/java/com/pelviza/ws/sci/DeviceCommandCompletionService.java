package com.pelviza.ws.sci;

import com.pelviza.dms.DeviceCommandTarget;
import com.pelviza.dms.DeviceQueueingFuture;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class provides completion service functionality similar to <code>CompletionService</code>
 * using a <code>DeviceQueueExecutor</code> to process <code>DeviceCommandTarget</code>s
 * asynchronously relative to the executing <code>GroupCommandTarget</code> thread.
 * <code>GroupCommandTarget</code>s are submitted to the supplied Executor.
 *
 */
public class DeviceCommandCompletionService {
    private final DeviceQueueExecutor deviceExecutor;
    private final Executor groupExecutor;
    /**
     * Device futures and group tasks both complete into this one queue, so take and poll hand back
     * whichever finishes first, of either kind.
     */
    private final BlockingQueue<DeviceQueueingFuture> completionQueue;
    private final ExecutorCompletionService groupCompletionService;

    /**
     * Creates a completion service using the provided DeviceQueueExecutor
     * to process the <code>DeviceCommandTarget</code>s and the Executor to 
     * process the <code>GroupCommandTarget</code>s
     * 
     * @param deviceExecutor DeviceQueueExecutor
     * @param groupExecutor Executor
     * @throws NullPointerException if deviceExecutor or groupExecutor is null
     */
    public DeviceCommandCompletionService(DeviceQueueExecutor deviceExecutor,
										  Executor groupExecutor) {
        // Both executors are checked here rather than failing later at the first submit.
        if (deviceExecutor == null || groupExecutor == null)
            throw new NullPointerException();
        this.deviceExecutor = deviceExecutor;
        this.groupExecutor = groupExecutor;
        // Unbounded, so a finishing future never blocks while adding itself.
        this.completionQueue = new LinkedBlockingQueue<DeviceQueueingFuture>();
        // Group tasks complete into the same queue as device futures rather than a queue of their
        // own.
        this.groupCompletionService = new ExecutorCompletionService(groupExecutor, completionQueue);
    }
    

    /**
     * This method wraps the passed <code>DeviceCommandTarget</code> in a
     * <code>DeviceQueueingFuture</code> bound to the completion queue of this
     * <code>DeviceCommandCompletionService</code> and passes it to
     * <code>DeviceQueueExecutor.submit(DeviceQueueingFuture)</code>.
     * Completed futures are later retrieved by calls to <code>take</code> or <code>poll</code>
     * 
     * @param deviceTarget the device target to be processed
     * @throws NullPointerException - if deviceTarget is null
     */
    public void submit(DeviceCommandTarget deviceTarget) {
        if (deviceTarget == null) throw new NullPointerException();
        // A failure inside deviceExecutor is not thrown back here; the executor adds an error to
        // the target and cancels the future instead.
        deviceExecutor.submit(new DeviceQueueingFuture(deviceTarget, completionQueue));
    }
    
    /**
     * This method calls <code>Callable.call</code> on the passed GroupCommandTarget
     * and after call returns (processing completed), the <code>GroupCommandTarget</code>
     * is added to the completion queue for this <code>DeviceCommandCompletionService</code> and
     * later to be retrieved by subsequent calls to <code>take</code> or <code>poll</code>
     * 
     * @param groupTarget GroupCommandTarget the group target to be processed
     * @throws NullPointerException if groupTarget is null
     */
    public void submit(GroupCommandTarget groupTarget) {
    	// There is no explicit check; ExecutorCompletionService.submit throws NullPointerException
    	// for a null task.
    	groupCompletionService.submit(groupTarget);
    }
    
    /**
     * Retrieves and removes the Future representing the next
     * completed task, waiting if none are yet present.
     *
     * @return the Future representing the next completed task
     * @throws InterruptedException if interrupted while waiting
     */
    public Future take() throws InterruptedException {
        // Blocks until any task completes; completions don't follow submission order.
        return completionQueue.take();
    }

    /**
     * Retrieves and removes the Future representing the next
     * completed task or <tt>null</tt> if none are present.
     *
     * @return the Future representing the next completed task, or
     * <tt>null</tt> if none are present
     */
    public Future poll() {
        // Never blocks; null means nothing has completed yet.
        return completionQueue.poll();
    }

    /**
     * Retrieves and removes the Future representing the next
     * completed task, waiting if necessary up to the specified wait
     * time if none are yet present.
     *
     * @param timeout how long to wait before giving up, in units of
     * <tt>unit</tt>
     * @param unit a <tt>TimeUnit</tt> determining how to interpret the
     * <tt>timeout</tt> parameter
     * @return the Future representing the next completed task or
     * <tt>null</tt> if the specified waiting time elapses
     * before one is present.
     * @throws InterruptedException if interrupted while waiting
     */
    public Future poll(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns null once the wait runs out, which lets callers bound how long they wait.
        return completionQueue.poll(timeout, unit);
    }

	
}
