/*
 * Copies the connection settings out of a BroadsoftConfiguration at construction into
 * package-visible fields that subclass executors read when connecting.
 */
package org.lansavel.broadsoft.manager;

public abstract class BsConnectingExecutor extends BsExecutor
{

    String mUserId;
    String mPassword;
    String mHostAddress;
    int mPort;
    
	BsConnectingExecutor(BroadsoftConfiguration config)
	{
	    mPassword = config.getPassword();
	    mUserId = config.getUserId();
	    mHostAddress = config.getHostAddress();
	    mPort = config.getPort();
	}
	
}
