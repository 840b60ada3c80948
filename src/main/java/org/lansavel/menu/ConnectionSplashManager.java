/*
 * Process-wide observable that tells the splash screen to close. notifySplash reads the PBX-mode
 * error code from ParserPBXSettings and notifies observers for any code other than the two
 * open-connection OK codes; it does nothing when no observer is registered.
 */
package org.lansavel.menu;

import java.util.Observable;

import org.lansavel.broadsoft.PBXParserErrCode;
import org.lansavel.broadsoft.ParserPBXSettings;

public class ConnectionSplashManager extends Observable 
{
	private static volatile ConnectionSplashManager instance;
	
	private ConnectionSplashManager() 
	{
		// Singleton
	}
	
	/**
	 * Double-checked locking on a volatile field, so concurrent first calls share one instance.
	 */
	public static ConnectionSplashManager getInstance()
	{
		if (instance == null)
			synchronized(ConnectionSplashManager.class)
			{
				if (instance == null)
					instance = new ConnectionSplashManager();
			}

		return instance;
	}
	
	public synchronized void notifySplash()
	{
		if (countObservers() > 0)
		{
			final ParserPBXSettings parser = ParserPBXSettings.getInstance();
			final int errCode = parser.getErrCode(ParserPBXSettings.MODE_PBX);
			
			switch(errCode)
			{
				case PBXParserErrCode.ERR_OPEN_CONNECTION_GET_OK:
				case PBXParserErrCode.ERR_OPEN_CONNECTION_SET_OK:
					break;
				default:
				{
					setChanged();
					notifyObservers();
					break;
				}
			}
		}
	}
}
