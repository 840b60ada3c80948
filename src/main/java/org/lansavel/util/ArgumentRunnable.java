/*
 * A Runnable that keeps the argument given at construction and passes it to run(T) when run.
 */
package org.lansavel.util;

public abstract class ArgumentRunnable<T> implements Runnable {
	protected T mArgument;
	
	public ArgumentRunnable(T argument) {
		mArgument = argument;
	}
	
	public void run() {
		run(mArgument);
	}
	
	protected abstract void run(T argument);
}
