/*
 * Looks up static methods of the VoIP library class org.lansavel.voip.Receiver once, through
 * reflection, and exposes each one as a static wrapper here. The static initializer fills the
 * Method fields, and every wrapper passes its field to invoke or is. A handle that was never found
 * makes a void wrapper do nothing and a boolean wrapper return false. Failures inside a found
 * method come back to the caller as an unchecked RuntimeException.
 */
package org.lansavel.phoneListener;

import android.content.Context;

import java.lang.reflect.Method;

import org.lansavel.util.MmxLog;

/** Use reflection to detect VoIP Library */
public class Receiver {

	/* Methods obtained in the static initializer.
	 *  */
	private static Method
		sGetSupportVoIPnGSM,
		sHold,
		sUnhold,	
		sCall,
		sRejectcall,
		sSetLastDialedNumber,
		sIsRegisteredFinal,
		sIsOnWlan,
		sIsDataConnection,
		sIsOnCall;

	static {
		try {
			// If the library class is absent, forName throws, the catch below logs it, and every
			// handle stays null.
			Class c = Class.forName("org.lansavel.voip.Receiver");
			if(c != null) {
				// getSupportVoIPnGSM
				Class[] params = {};
				// Lookups run in this order, so a method that cannot be found leaves its own
				// handle and all later handles null, while earlier ones stay set.
				sGetSupportVoIPnGSM = c.getDeclaredMethod("getSupportVoIPnGSM", params);
				// setAccessible lets these handles call the library's methods even when they are
				// not public.
				sGetSupportVoIPnGSM.setAccessible(true);
				
				// hold
				params = new Class[2];
				params[0] = Context.class;
				params[1] = boolean.class;
				sHold = c.getDeclaredMethod("hold", params);
				sHold.setAccessible(true);
				
				// unhold
				params = new Class[1];
				params[0] = Context.class;
				sUnhold = c.getDeclaredMethod("unhold", params);
				sUnhold.setAccessible(true);
				
				// call
				params = new Class[2];
				params[0] = Context.class;
				params[1] = String.class;
				sCall = c.getDeclaredMethod("call", params);
				sCall.setAccessible(true);
				
				// rejectcall
				params = new Class[1];
				params[0] = Context.class;
				sRejectcall = c.getDeclaredMethod("rejectcall", params);
				sRejectcall.setAccessible(true);
				
				// setLastDialedNumber
				params = new Class[1];
				params[0] = String.class;
				sSetLastDialedNumber = c.getDeclaredMethod("setLastDialedNumber", params);
				sSetLastDialedNumber.setAccessible(true);
				
				// isRegisteredFinal
				params = new Class[1];
				params[0] = Context.class;
				sIsRegisteredFinal = c.getDeclaredMethod("isRegisteredFinal", params);
				sIsRegisteredFinal.setAccessible(true);
				
				// isOnWlan
				params = new Class[0];
				sIsOnWlan = c.getDeclaredMethod("isOnWlan", params);
				sIsOnWlan.setAccessible(true);
				
				// isDataConnection
				params = new Class[0];
				sIsDataConnection = c.getDeclaredMethod("isDataConnection", params);
				sIsDataConnection.setAccessible(true);
				
				// isOnCall
				params = new Class[0];
				sIsOnCall = c.getDeclaredMethod("isOnCall", params);
				sIsOnCall.setAccessible(true);
				
			}
		} catch (Exception e) {
			// library does not exist or other error. not a problem.
			e.printStackTrace();
		}
		
	}

	/** Helper function. Invokes method and translates exceptions. */
	private static Object invoke(Method method, Object... args) {
		Object actualReturnType = null;
		if(method != null) {
			try {
				// The null target only works for static methods; an instance method would fail
				// here and be rethrown as a RuntimeException.
				actualReturnType = method.invoke(null, args);  // assumes static method.
			} catch (Exception e) {
				e.printStackTrace();
				MmxLog.d("Receiver: invoke: [" + method.getName() + "]");
				// Any failure from reflection or from inside the library method reaches the caller
				// unchecked, wrapped in this RuntimeException.
				throw new RuntimeException(e);
			}
		}
		return actualReturnType;
	}
	
	/** Helper function. Assumes method returns boolean. Invokes method and translates exceptions. */ 
	private static boolean is(Method method, Object... args) {
		Object actualReturnType = invoke(method, args); 
		if(actualReturnType != null) {
			// The target must return boolean; any other non-null result type would throw
			// ClassCastException here.
			return ((Boolean)actualReturnType).booleanValue();
		}
		// A null result comes from a handle that was never found, so a missing library or method
		// reads as false.
		return false;
	}
	
	/*
	 * Methods that interface to VoIP library. 
	 */
	
	/** Returns false if the library does not exist. */
	public static boolean getSupportVoIPnGSM() {
		return is(sGetSupportVoIPnGSM);
	}
	
	public static void hold(Context context, boolean flag) {
		// The boolean is autoboxed into the varargs array so it matches the boolean parameter
		// looked up for hold.
		invoke(sHold, context, flag);
	}
	
	public static void unhold(Context context) {
		invoke(sUnhold, context);
	}
	
	public static boolean call(Context context, String convertedNum) {
		return is(sCall, context, convertedNum);
	}
	
	public static void rejectcall(Context context) {
		invoke(sRejectcall, context);
	}
	
	public static void setLastDialedNumber(String dialedNumber) {
		invoke(sSetLastDialedNumber, dialedNumber);
	}
	
	public static boolean isRegisteredFinal(Context context) {
		return is(sIsRegisteredFinal, context);
	}

	public static boolean isOnWlan() {
		return is(sIsOnWlan);
	}
	
	public static boolean isDataConnection() {
		return is(sIsDataConnection);
	}
	
	public static boolean isOnCall() {
		return is(sIsOnCall);
	}
	
}
