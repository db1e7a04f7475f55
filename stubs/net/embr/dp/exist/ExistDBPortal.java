// Stand-in for the device platform's bridge to the XML database: each administrator gets a
// database user and the collections /db/<space> and /db/.cwm/<space>, owned by him.
package net.embr.dp.exist;

import java.util.Map;

import net.embr.dp.apisrvint.Administrator;
import net.embr.dp.db.ConfigDB;
import net.embr.util.log.Log;

import org.exist.EXistException;
import org.exist.collections.Collection;
import org.exist.security.User;
import org.exist.storage.BrokerPool;
import org.exist.storage.DBBroker;
import org.exist.xmldb.XmldbURI;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

public class ExistDBPortal
{
	public static void init()
	{
		try
		{
			adminBroker().createCollection(XmldbURI.create("/db/.cwm"));
		}
		catch(EXistException e)
		{
			Log.log(ExistDBPortal.class, e.toString(), 4, 64);
		}
	}

	public static void synchWithExist()
	{
		try
		{
			BrokerPool pool = BrokerPool.getInstance();
			for(Map.Entry<String, Administrator> admin : ConfigDB.ADMINISTRATORS.entrySet())
			{
				String space = admin.getValue().getAdminSpace();
				if("/".equals(space))
					space = "";
				DBBroker broker = pool.get(pool.getSecurityManager().addUser(admin.getKey()));
				broker.createCollection(XmldbURI.create("/db/" + space));
				broker.createCollection(XmldbURI.create("/db/.cwm/" + space));
			}
		}
		catch(EXistException e)
		{
			Log.log(ExistDBPortal.class, e.toString(), 4, 64);
		}
	}

	public static User getCollectionOwner(XmldbURI uri) throws XMLDBException
	{
		Collection collection;
		try
		{
			collection = adminBroker().getCollection(uri);
		}
		catch(EXistException e)
		{
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage());
		}
		if(collection == null)
			throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "No collection " + uri);
		return collection.getOwner();
	}

	private static DBBroker adminBroker() throws EXistException
	{
		BrokerPool pool = BrokerPool.getInstance();
		return pool.get(pool.getSecurityManager().getUser("admin"));
	}
}
