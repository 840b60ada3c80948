/*
 * Reacts to connectivity broadcasts. When the broadcast reports no connectivity, or neither the
 * active nor the alternative network is connected, it only logs. Otherwise it asks
 * XMPPService.autoStartIfNeeded whether to reconnect, and if so starts XMPPService with a
 * reconnect flag.
 */
package org.lansavel.Chat.XMPP;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkConnectivityReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any other action is ignored.
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
    		// A broadcast without this extra counts as having connectivity.
    		boolean noConnectivity = 
    			intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    	
	    	if(noConnectivity)
	    	{
	    		Log.v("XMPP", "NetworkConnectivityReceiver.onReceive: no internet connection");
	    	}
	    	else
	    	{
	    		// A connection on either the reported network or the other network is enough to go
	    		// on.
	    		boolean networkeExists = isConnected(intent, ConnectivityManager.EXTRA_NETWORK_INFO);
	    		boolean otherNetworkExists = isConnected(intent, ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        		
        		if(!networkeExists && !otherNetworkExists)
        		{
        			Log.v("XMPP", "NetworkConnectivityReceiver.onReceive: no network connection");
        		}
        		else
        		{
        			// The caller tag passed here identifies this receiver to the service's check.
        			boolean reconnect = XMPPService.autoStartIfNeeded(context, "NetworkConnectivityReceiver.onReceive");
        			if(reconnect)
        			{
        				Log.v("XMPP", "NetworkConnectivityReceiver.onReceive: internet connection reestablished, trying to reconnect");
        				Intent startIntent = new Intent(context, XMPPService.class);
        				// Marks this start as a reconnect rather than a plain start.
        				startIntent.putExtra("EXTRA_RECONNECT", true);
        				context.startService(startIntent);
        			}
        			else
        			{
        				Log.v("XMPP", "NetworkConnectivityReceiver.onReceive: internet connection reestablished, not trying to reconnect");
        			}
        		}
    		}
			
		}
	}
	
	/**
	 * Reads the NetworkInfo stored under the given extra key; any exception, including a null
	 * info, yields false.
	 */
	private boolean isConnected(Intent intent, String extra)
	{
		boolean result = false;
		
		try
		{
			NetworkInfo netInfo = intent.getParcelableExtra(extra);
			result = netInfo.isConnected();
		}
		catch (Exception e)
		{
			// missing or invalid network info counts as not connected
		}
		
		return result;
	}

}
