// Stand-in for the XML database's Base64 decoder, on the JDK's.
package org.exist.util;

import java.util.Base64;

public class Base64Decoder
{
	private final StringBuilder encoded = new StringBuilder();

	public void translate(String text)
	{
		encoded.append(text.trim());
	}

	public byte[] getByteArray()
	{
		return Base64.getDecoder().decode(encoded.toString());
	}
}
