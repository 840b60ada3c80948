package org.lansavel.menu.adapter;

import java.util.Observer;

import org.lansavel.menu.HTTPEngine;

/**
 * An observable object that fires an http request (currently POST only)
 * and returns a notification with the http response to its observer.
 *
 */
public abstract class HttpAdapter extends CommonAdapter {
	
	public HttpAdapter() {}
	
	public HttpAdapter(Observer observer) {
		super(observer);
	}
	
	private String contentType;
	
	/**
	 * This method should set the data member and call the processResponse()
	 * method.
	 * After it's implementation an observer, that extends this object should
	 * get the processed data..
	 */
	@Override
	protected void connection() {
		HTTPEngine request = new HTTPEngine();
		request.setPostData(buildPostRequest());
		request.setMethod("POST");
		request.setUrl(getUrl());
		if (contentType != null) {
			request.setContentType(contentType);
		}
		// Registering before the thread starts means the response cannot arrive before this
		// adapter is listening.
		request.addObserver(this);
		// connection() returns at once; the response comes back later through update().
		new Thread(request).start();
	}

	/**
	 * @return the url that the request should be sent to.
	 */
	protected abstract String getUrl();
	
	/**
	 * By default no body is sent; subclasses override this to supply the POST data.
	 */
	protected String buildPostRequest() {
		return null;
	}

	protected void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
