/*
 * Rewrites a config XML string with values from a ConfigInterface and saves the result as
 * config.xml in the app's files directory. Text before the first '<' is dropped. The contents of
 * the autoPopUp, password, mainMode and enbl elements are then replaced. A write failure is only
 * printed, and the rewritten string is still returned.
 */
package org.lansavel.menu;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;

import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;

public class ConfigXmlCreator
{
	private static final boolean DEBUG = true;
	
	public static String createConfigXml(String inputXml, ConfigInterface config)
	{
		if (DEBUG) MmxLog.d("ConfigXmlCreator: createConfigXml: inputXml: ");
		
		final int autoPopUp = config.getAutoPopUp();
		final String callControlPwd = config.getCallControlPwd();
		final boolean mainMode = config.getGeneralMainMode();
		final String enbl = config.getEnbl();
		
		int index = inputXml.indexOf("<");
		
		// With no '<' the string is kept whole.
		if (index>-1)
			inputXml = inputXml.substring(index);
				
		// The .* does not cross line breaks and is greedy, so on one line everything from the
		// first opening tag to the last closing tag becomes a single element.
		inputXml = inputXml.replaceAll("<autoPopUp>.*</autoPopUp>", "<autoPopUp>" + autoPopUp + "</autoPopUp>");
		// Values are inserted literally, so '$' and '\' in them are not treated as group references
		inputXml = inputXml.replaceAll("<password>.*</password>", Matcher.quoteReplacement("<password>" + callControlPwd + "</password>"));
		// The boolean is written as 1 or 0.
		inputXml = inputXml.replaceAll("<mainMode>.*</mainMode>", "<mainMode>" + (mainMode ? 1 : 0) + "</mainMode>");
		inputXml = inputXml.replaceAll("<enbl>.*</enbl>", Matcher.quoteReplacement("<enbl>" + enbl + "</enbl>"));
		
	    try 
	    {
	        // The file holds the call-control password, so it stays in the app's private storage.
	        FileWriter fw = new FileWriter(new File(ApplicationContext.get().getFilesDir(), "config.xml"));
	        // The inner finally closes the writer even if the write fails, and the outer catch
	        // covers opening, writing and closing.
	        try
	        {
	            fw.write(inputXml);
	            fw.flush();
	        }
	        finally
	        {
	            fw.close();
	        }
	    } 
	    catch (IOException e) 
	    {
	        e.printStackTrace();
	    }

		return inputXml;
	}
}
