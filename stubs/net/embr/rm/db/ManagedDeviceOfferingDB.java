// Stand-in for the name of the device platform's managed-device table.
package net.embr.rm.db;

public class ManagedDeviceOfferingDB
{
}
