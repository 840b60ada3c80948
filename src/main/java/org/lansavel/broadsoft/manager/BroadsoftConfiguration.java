/*
 * Holds the user id, password, host address and port needed to connect. The values are set once in
 * the constructor and read back through getters, and other classes copy them out when they build a
 * connection.
 */
package org.lansavel.broadsoft.manager;

public class BroadsoftConfiguration
{

	private final String mUserId;
	private final String mPassword;
	private final String mHostAddress;
	private final int mPort;
	
	public BroadsoftConfiguration(String userId, String password,
	                              String hostAddress, int port)
	{
		mUserId = userId;
		mPassword = password;
		mHostAddress = hostAddress;
		mPort = port;		
	}

	public String getUserId()
	{
		return mUserId;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public String getHostAddress()
	{
		return mHostAddress;
	}

	public int getPort()
	{
		return mPort;
	}

	@Override
	public String toString()
	{
		return "BroadsoftConfiguration [mUserId=" + mUserId + ", mPassword="
				+ mPassword + ", mHostAddress=" + mHostAddress + ", mPort="
				+ mPort + "]";
	}
	
}
