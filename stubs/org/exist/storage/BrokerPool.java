// Stand-in for the embedded XML database: one instance, kept in memory, with its root collection
// /db, its users and its transactions.
package org.exist.storage;

import org.exist.EXistException;
import org.exist.collections.Collection;
import org.exist.security.SecurityManager;
import org.exist.storage.txn.TransactionManager;
import org.exist.util.Configuration;
import org.exist.util.DatabaseConfigurationException;
import org.exist.xmldb.XmldbURI;
import org.exist.security.User;

public class BrokerPool
{
	private static BrokerPool instance;

	private final SecurityManager securityManager = new SecurityManager();
	private final TransactionManager transactionManager = new TransactionManager();
	final Collection root = new Collection(XmldbURI.create("/db"), securityManager.getUser("admin"));

	public static synchronized boolean isConfigured()
	{
		return instance != null;
	}

	public static synchronized void configure(int minBrokers, int maxBrokers, Configuration configuration)
		throws EXistException, DatabaseConfigurationException
	{
		// This ignores the broker counts and the configuration, which eXist uses to set up the
		// pool.
		instance = new BrokerPool();
	}

	public static synchronized BrokerPool getInstance() throws EXistException
	{
		if(instance == null)
			throw new EXistException("The database is not configured");
		return instance;
	}

	public static synchronized void stopAll(boolean killed)
	{
		instance = null;
	}

	public DBBroker get(User user) throws EXistException
	{
		if(!isConfigured())
			throw new EXistException("The database is stopped");
		return new DBBroker(this, user);
	}

	/**
	 * The body is empty here, while eXist returns the broker to the pool.
	 */
	public void release(DBBroker broker)
	{
	}

	public SecurityManager getSecurityManager()
	{
		return securityManager;
	}

	public TransactionManager getTransactionManager()
	{
		return transactionManager;
	}
}
