package com.pelviza.ws.sci;

import com.pelviza.dms.DeviceCommandTarget;

/**
 * This interface provides access and run functionality
 * of a device targeted future used by the DeviceCommandCompletionService
 * to process a method call to asynchronously call one or more devices
 *
 */
public interface DeviceFutureTarget extends Runnable {
    /**
     * Lets a completed future be traced back to the device it served.
     */
    public DeviceCommandTarget getDeviceTarget();
}
