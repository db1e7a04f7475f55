// Stand-in for the device platform's application interface: what the host starts.
package net.embr.dp.api;

public interface Application
{
	public void start();
}
