// Stand-in for an administrator of the device platform: his admin space.
package net.embr.dp.apisrvint;

public class Administrator
{
	private final String adminSpace;

	public Administrator(String adminSpace)
	{
		this.adminSpace = adminSpace;
	}

	public String getAdminSpace()
	{
		return adminSpace;
	}
}
