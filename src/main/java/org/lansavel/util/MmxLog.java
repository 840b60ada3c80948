/*
 * Wraps android.util.Log so that every message goes out under one tag, prefixed with the calling
 * thread's name. Messages are written only while a shared static switch is on. Each level has a
 * plain overload and a Throwable overload, and both build their text through concat.
 */
package org.lansavel.util;

import android.util.Log;

public class MmxLog 
{
	/**
	 * Shared by every logging method and true by default, so messages print until setLogger(false)
	 * is called.
	 */
	private static boolean DEBUG_ON = true;
	private static String TAG = "Mmx";

	public static void v(String... msg)
	{
		if(DEBUG_ON)
		{
			Log.v(TAG, concat(msg));
		}
	}

	public static void v(Throwable tr, String... msg)
	{
		if(DEBUG_ON)
		{
			Log.v(TAG, concat(msg), tr);
		}
	}

	public static void d(String... msg)
	{
		if(DEBUG_ON)
		{
			Log.d(TAG, concat(msg));
		}
	}

	public static void d(Throwable tr, String... msg)
	{
		if(DEBUG_ON)
		{
			Log.d(TAG, concat(msg), tr);
		}
	}

	public static void i(String... msg)
	{
		if(DEBUG_ON)
		{
			Log.i(TAG, concat(msg));
		}
	}

	public static void i(Throwable tr, String... msg)
	{
		if(DEBUG_ON)
		{
			Log.i(TAG, concat(msg), tr);
		}
	}

	public static void w(String... msg)
	{
		if(DEBUG_ON)
		{
			Log.w(TAG, concat(msg));
		}
	}

	public static void w(Throwable tr, String... msg)
	{
		if(DEBUG_ON)
		{
			Log.w(TAG, concat(msg), tr);
		}
	}

	public static void e(String... msg)
	{
		if(DEBUG_ON)
		{
			Log.e(TAG, concat(msg));
		}
	}

	public static void e(Throwable tr, String... msg)
	{
		if(DEBUG_ON)
		{
			Log.e(TAG, concat(msg), tr);
		}
	}

	/**
	 * Joins the parts in order after the thread prefix. For example, on thread "main", concat("a",
	 * "b") gives "[main] ab", and with no parts only "[main] " remains.
	 */
	private static String concat(String...msg)
	{
		String res = "[" + Thread.currentThread().getName() + "] ";
		
		for(String s : msg)
		{
			res += s;
		}
		
		return res;
	}
	
	public static void setLogger(boolean enableLogs)
	{
		DEBUG_ON = enableLogs;
	}
}
