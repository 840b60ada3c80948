/*
 * Keeps a remote service's use count for one named component in step with whether that component
 * is in the foreground. foreground() raises the count only on a switch from background, and
 * background() lowers it only on a switch back, so each foreground period adds exactly one.
 * setService() raises the count if the component is already foreground when the service arrives.
 * Every step runs under one lock.
 */
package org.lansavel.Chat.XMPP;

import android.os.RemoteException;
import android.util.Log;

public class ForegroundStateManager
{
	/**
	 * Recorded even while no service is set, so that setService() can raise the count later.
	 */
	private boolean isForeground = false;
	private IXMPPService service = null;
	private Object semaphore = new Object();
	private String componentName = "";
	
	public ForegroundStateManager(String componentName)
	{
		this.componentName = componentName;
	}

	public void setService(IXMPPService service)
	{
		synchronized (semaphore) 
		{
			this.service = service;
			if(service != null && isForeground)
			{
				try
				{
					// A RemoteException is logged and the state change still stands, so the flag
					// and the remote count can differ after a failure.
					service.increaseUseCount(componentName);
				} 
				catch (RemoteException e)
				{
					Log.e("XMPP", String.format("ForegroundStateManager.setService: componentName=%s", componentName), e);
				}
			}
		}
	}
	
	public void foreground()
	{
		synchronized (semaphore) 
		{
			if(isForeground == false && service != null)
			{
				try
				{
					service.increaseUseCount(componentName);
				} 
				catch (RemoteException e)
				{
					Log.e("XMPP", String.format("ForegroundStateManager.foreground: componentName=%s", componentName), e);
				}
			}

			isForeground = true;
		}
	}
	
	public void background()
	{
		synchronized (semaphore) 
		{
			if(isForeground && service != null)
			{
				try
				{
					service.decreaseUseCount(componentName);
				} 
				catch (RemoteException e)
				{
					Log.e("XMPP", String.format("ForegroundStateManager.foreground: componentName=%s", componentName), e);
				}
			}

			isForeground = false;
		}
	}
	
	
	
}
