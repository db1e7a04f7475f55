// Stand-in for a document of the XML database: its bytes and mime type.
package org.exist.dom;

public class DocumentImpl
{
	private final byte[] data;
	private final String mimeType;

	public DocumentImpl(byte[] data, String mimeType)
	{
		this.data = data;
		this.mimeType = mimeType;
	}

	public byte[] getData()
	{
		return data;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public boolean isXML()
	{
		return mimeType.endsWith("xml");
	}
}
