// Stand-in for the XML database's transactions: commit keeps the changes, abort undoes them.
package org.exist.storage.txn;

public class TransactionManager
{
	public Txn beginTransaction()
	{
		return new Txn();
	}

	public void commit(Txn txn)
	{
		txn.undo.clear();
	}

	public void abort(Txn txn)
	{
		for(int i = txn.undo.size() - 1; i >= 0; i--)
			txn.undo.get(i).run();
		txn.undo.clear();
	}
}
