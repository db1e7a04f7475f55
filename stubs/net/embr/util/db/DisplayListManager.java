// Stand-in for the device platform's paged list of a table's rows; a page size of -1 means all rows.
package net.embr.util.db;

import java.util.ArrayList;
import java.util.List;

import net.embr.rm.db.ManagedDeviceOffering;
import net.embr.rm.db.ManagedDeviceOfferingSQLObj;

public class DisplayListManager
{
	private final Table2 table;
	private int pageSize = 20;
	private final List<ManagedDeviceOffering> items = new ArrayList<ManagedDeviceOffering>();

	public DisplayListManager(Table2 table, ManagedDeviceOfferingSQLObj rowType)
	{
		this.table = table;
	}

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	public void getItems()
	{
		items.clear();
		for(String key : table.keys)
		{
			if(pageSize >= 0 && items.size() == pageSize)
				break;
			items.add(new ManagedDeviceOffering(key));
		}
	}

	public List<ManagedDeviceOffering> getItemsArray()
	{
		return items;
	}
}
