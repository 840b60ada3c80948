package org.lansavel.broadsoft.manager;

import java.util.concurrent.Callable;

import org.lansavel.broadsoft.BSUtils;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.util.MmxLog;

/**
 * Base for work run as a Callable. call() starts the work and then blocks until
 * setExecuting(false) is called.
 */
public abstract class BsExecutor implements Callable<BsExecutor> {

	private static final boolean LOCAL_LOGD = true;
	
	private volatile boolean mIsExecuting = false;
	
    Session mSession;

	public BsExecutor()
	{
	}
	
	public Session execute()
	{
	    // Subclasses call super.execute() first so the flag is set before call() starts waiting on
	    // it.
	    mIsExecuting = true;
	    
	    return null;  
	}
	
	@Override
	public BsExecutor call() throws Exception
	{
	    Thread.currentThread().setName(
	            this.getClass().getSimpleName() + " {" + BSUtils.getNextToken()
	                                            + "}");
		this.execute();
		// The flag is checked again after every wake, so a wakeup without a real state change just
		// waits again. It is read under the lock that setExecuting notifies under, so a notify
		// cannot fall between the check and the wait.
		synchronized (this) {
			while( isExecuting())
			{
				wait();
			}
		}
		Thread.currentThread().setName(Thread.currentThread().getName() + " (exited)");
		return this;
	}

	public boolean isExecuting()
	{
		return mIsExecuting;
	}
	
	public void setExecuting(boolean isExecuting) 
	{
		MmxLog.d("BsExecutor: setExecuting: " + isExecuting);
		this.mIsExecuting = isExecuting;
		if (!isExecuting)
		{
			synchronized (this) {
				notifyAll();				
			}
		}
	}
	
	void safeDisconnect()
	{
		try {
			if( (mSession != null) && mSession.isConnected())
			{
				mSession.disconnect();
			}
		} finally {
			// Placed in finally so a waiting call() is released even if disconnect throws.
			this.setExecuting(false);
            MmxLog.d("BsExecutor: safeDisconnect: mIsExecuting = " + mIsExecuting);
		}
	}
	
	public Session getSession()
	{
		return mSession;
	}
	
	@Override
	public String toString()
	{
	    return "BsExecutor [mIsExecuting=" + mIsExecuting + "]";
	}

}
