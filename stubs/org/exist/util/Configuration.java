// Stand-in for the XML database's configuration: reads conf.xml, whose root must be <exist>.
package org.exist.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class Configuration
{
	public Configuration(String file, String home) throws DatabaseConfigurationException
	{
		try
		{
			File f = new File(home, file);
			if(!"exist".equals(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement().getTagName()))
				throw new DatabaseConfigurationException(f + " is no <exist> configuration");
		}
		catch(DatabaseConfigurationException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new DatabaseConfigurationException(e.getMessage());
		}
	}
}
