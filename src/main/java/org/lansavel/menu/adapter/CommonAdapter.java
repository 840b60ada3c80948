package org.lansavel.menu.adapter;

import java.util.Observable;
import java.util.Observer;

/**
 * Is both an Observable and an Observer; the constructor that takes an observer registers it at
 * once.
 */
public abstract class CommonAdapter extends Observable implements Observer {
	
	
	public CommonAdapter(Observer observer) {
		addObserver(observer);
	}
	
	public CommonAdapter() {}

	protected Object data;

	/**
	 * A notification method called from the Observable
	 * @param observable the observable that released the notification
	 * @param data the data parameter passed by the Observable with the
	 * notification
	 */
	public void update(Observable observable, Object data) {
		this.data = data;
		// Detaching before processing means each adapter handles one notification per observable;
		// later notifications from the same source never reach it.
		observable.deleteObserver(this);
		processResponse();
	}
	
	/**
	 * This method will be called after a successful connection and its
	 * data was already assigned to the data member.
	 * The data should be processed within this method.
	 */
	protected abstract void processResponse();
	
	public abstract void request();
	
	/**
	 * This method should set the data member and call the processResponse()
	 * method.
	 * After it's implementation an observer, that extends this object should
	 * get the processed data..
	 */
	protected abstract void connection();
}
