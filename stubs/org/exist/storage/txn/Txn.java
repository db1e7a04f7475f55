// Stand-in for an XML database transaction: what to undo when it is aborted.
package org.exist.storage.txn;

import java.util.ArrayList;
import java.util.List;

public class Txn
{
	final List<Runnable> undo = new ArrayList<Runnable>();

	public void onAbort(Runnable action)
	{
		undo.add(action);
	}
}
