// Stand-in for the row type of the device platform's managed-device table.
package net.embr.rm.db;

public class ManagedDeviceOfferingSQLObj
{
}
