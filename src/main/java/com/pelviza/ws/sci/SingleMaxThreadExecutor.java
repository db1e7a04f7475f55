/*
 * Holds the process-wide executors for send_message work, configured once from server properties
 * when the class loads. The device executor is sized by the min and max thread settings. The group
 * executor has a fixed three threads and a queue of 5000 slots. getCompletionService wraps both
 * for each request.
 */
package com.pelviza.ws.sci;

import com.pelviza.config.util.SystemLog;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.embr.util.PropertiesManager;

/**
 * Utility class to access the shared device and group executors
 * used to process send_message commands.
 *
 */
public class SingleMaxThreadExecutor
{
    public static int minParallelThreads = 10;
    public static int maxParallelThreads = 1000;
    public static int queueSize = 100;

    private static DeviceQueueExecutor deviceExecutor;

    private static Executor groupExecutor;

    static {

        String minParallelThreadsStr = PropertiesManager.getInstance().getProperty("server.sendMessage.minThreads", "10");
        String maxParallelThreadsStr = PropertiesManager.getInstance().getProperty("server.sendMessage.maxThreads", "1000");
        String queueSizeStr = PropertiesManager.getInstance().getProperty("server.sendMessage.queueSize", "100");

        try {
            // Parsing stops at the first bad value: for example, a maxThreads of "abc" keeps the
            // parsed minimum but leaves max at 1000 and queueSize at 100.
            minParallelThreads = Integer.parseInt(minParallelThreadsStr);
            maxParallelThreads = Integer.parseInt(maxParallelThreadsStr);
            queueSize = Integer.parseInt(queueSizeStr);
        } catch ( NumberFormatException nfe )
        {
            nfe.printStackTrace();
        }

        SystemLog.debug("Creating ThreadPoolExecutor - min: " + minParallelThreads + " max: " + maxParallelThreads + " queue: " + queueSize);

        deviceExecutor = new DeviceQueueExecutor(minParallelThreads, maxParallelThreads,
                60L, TimeUnit.SECONDS);

        // With three core and max threads over a bounded queue, the default rejection policy
        // rejects further submissions once 5000 tasks are waiting.
        groupExecutor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(5000));
    }

    public static int getMaxParallelThreads()
    {
        return maxParallelThreads;
    }

    public static DeviceQueueExecutor getDeviceExecutor()
    {
        return deviceExecutor;
    }

    public static Executor getGroupExecutor()
    {
        return groupExecutor;
    }


    /**
     * Returns a new service on each call, while both executors it wraps are shared by all callers.
     */
    public static DeviceCommandCompletionService getCompletionService()
    {
        return new DeviceCommandCompletionService(SingleMaxThreadExecutor.getDeviceExecutor(),
                SingleMaxThreadExecutor.getGroupExecutor());
    }

}
