/*
 * Small string helpers: adding a prefix, parsing XML text into a DOM Document, testing whether
 * text parses as XML, and turning text into a UTF-8 byte stream.
 */
package org.lansavel.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StringUtils {


	public static String  ensurePrefix(String string, String prefix)
	{
		// The prefix is added only when it is absent, so repeating the call changes nothing; for
		// example, ("1234", "+") gives "+1234" and ("+1234", "+") returns it unchanged.
		if (!string.startsWith(prefix))
		{
			return prefix + string;
		}

		return string;
	}

	public static Document stringToDom(String xmlSource) 
			throws SAXException, ParserConfigurationException, IOException 
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Parses through a character reader, so no byte encoding is involved, and parse errors
		// propagate to the caller.
		return builder.parse(new InputSource(new StringReader(xmlSource)));
	}

	public static boolean validateXML(String xml) 
	{
	    boolean valid = false;
	    try{
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        // Here the text is converted with the platform default charset. Any exception,
	        // including one from a null xml, leaves valid false.
	        ByteArrayInputStream byteInStr = new ByteArrayInputStream(xml.getBytes());
	        builder.parse(byteInStr);
	        valid = true;
	    }
	    catch(Exception e){}
	    return valid;
	}
	
	public static InputStream stringToStream(String text) throws UnsupportedEncodingException {
		return new ByteArrayInputStream( text.getBytes( "UTF-8" ) );
	}
	

}
