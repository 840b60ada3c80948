/*
 * Calls the subclass's work() again and again at an Android thread priority until the thread is
 * interrupted. setThreadPriority only takes effect if it is called before start. An
 * InterruptedException ends the loop quietly, while any other exception is logged and also ends
 * the thread.
 */
package org.lansavel.util;

public abstract class WorkerThread extends Thread
{
	private int mPriority = 0;
	
	@Override
	public void run() 
	{	
		try
		{
			android.os.Process.setThreadPriority(mPriority);

			while (!isInterrupted())
			{
				work();
			}
		} 
		catch (InterruptedException e) 
		{
			MmxLog.d("WorkerThread: run: interrupted");			
		}
		catch (Exception e)
		{
			MmxLog.e("WorkerThread: work: ended with exception: " + e.toString());
			e.printStackTrace();
		}
	}

	protected abstract void work() throws InterruptedException;
	
	public void setThreadPriority(int priority)
	{
		mPriority = priority;
	}
}
