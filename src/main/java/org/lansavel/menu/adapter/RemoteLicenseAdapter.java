/*
 * Runs a three-step exchange with the server's remoteUpdate page. Each step is a POST sent on its
 * own thread through a new HTTPEngine, with this object as that engine's one-time observer. Step 1
 * asks whether an update is needed. If so, step 2 posts the current configuration XML and stores
 * the reply as the new DB configuration. Step 3 reports whether that worked and passes the
 * resulting lock status to the notifier and the splash manager. requestStage is the state shared
 * by request(), which builds the body, and processResponse(), which reads the reply and moves to
 * the next step.
 */
package org.lansavel.menu.adapter;

import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.McmManager;
import org.lansavel.db.ConfigInterface;
import org.lansavel.menu.ConfigXmlCreator;
import org.lansavel.menu.ConnectionSplashManager;
import org.lansavel.menu.HTTPEngine;
import org.lansavel.menu.ResponseBean;
import org.lansavel.menu.ServerNotification;
import org.lansavel.util.MmxLog;

public class RemoteLicenseAdapter implements Observer {

	private ConfigInterface config;
	private String contentType;
	/**
	 * Starts at 1 in both constructors and is advanced to 2 and then 3 by processResponse. Only a
	 * step-3 reply of "6" sets it back to 1.
	 */
	private int requestStage;
	protected ResponseBean response;
	private String request;
	protected Object data;
	/**
	 * Set during step 2 and sent during step 3 as isSuccess=True or isSuccess=False.
	 */
	private boolean updateSuceeded;
	private RemoteLicenseAdapterNotifier m_notifier = null;
	/**
	 * update() calls run() directly, so processResponse executes on whatever thread delivered the
	 * HTTPEngine notification.
	 */
	final Runnable processResponse = new Runnable() {
		public void run() {
			processResponse();
		}
	};

	public RemoteLicenseAdapter() {
		config = ConfigInterface.getInstance();
		this.requestStage = 1;
		this.setContentType("application/x-www-form-urlencoded");
	}
	
	public RemoteLicenseAdapter(RemoteLicenseAdapterNotifier notifier) {
		m_notifier = notifier;
		config = ConfigInterface.getInstance();
		this.requestStage = 1;
		this.setContentType("application/x-www-form-urlencoded");
	}

	protected void processResponse() {
		// The notification data must be a ResponseBean, otherwise this cast throws.
		response = (ResponseBean) data;
		String message = response.getMessage();
		boolean locked;
		switch (requestStage) {
		case 1:
			// "1" means an update is needed
			if ("1".equals(message)) {
				requestStage = 2;
				request();
			} else {
				// Any step-1 reply other than "1" ends the exchange without another request and
				// reports locked = true to the notifier.
				ConnectionSplashManager.getInstance().notifySplash();
				if (m_notifier != null){
					m_notifier.NotifyLockStatus(true);
				}
			}
			break;
		case 2:
			// for "0"  - locked == true / "1"  - locked == false
			// this will also set (update) the local config proxy.
			updateSuceeded = false;
			locked = false;
			// A null or empty reply skips the configuration update and leaves updateSuceeded
			// false, so step 3 still runs but sends isSuccess=False.
			if (message != null && message.length() > 0) {
				config.setDBConfiguration(message);
				config.initConfig();

				// getEnbl() "0" means locked and "1" means unlocked. Any other value is logged and
				// treated as unlocked.
				if ("0".equals(config.getEnbl())) {
					locked = true;
				} else if (config.getEnbl().equals("1")) {
					locked = false;
				} else {
					MmxLog.e("RemoteLicenseAdapter: processResponse: bad lock status: "
							+ config.getEnbl());
				}
				updateSuceeded = true;

				MmxLog.d("RemoteLicenseAdapter: processResponse: locked = "
						+ locked);
				// Sends code "3" with "1" when locked and "0" when not, which is the inverse of
				// the getEnbl() value.
				new ServerNotification("3", (locked ? "1" : "0")).send();
				// stopMcm needs a started MCM (it posts to the handler that startMcm stored)
				if (locked && McmManager.getManager().getUiHandler() != null) {
					MmxLog.d("RemoteLicenseAdapter:stopMcm ");
					BroadsoftManager.getManager().stopMcm();
				}
				
				
			}
			requestStage = 3;
			request();
			break;
		case 3:
			// Unless the reply is "6", requestStage stays at 3, and a later request() sends the
			// isSuccess body again.
			if ("6".equals(message)) {
				requestStage = 1;
			}
			locked = false;
			// The lock status is read from the configuration again, which step 2 may have left
			// unchanged.
			if ("0".equals(config.getEnbl())) {
				locked = true;
			} else if (config.getEnbl().equals("1")) {
				locked = false;
			} else {
				MmxLog.e("RemoteLicenseAdapter: processResponse: bad lock status: "
						+ config.getEnbl());
			}
			if (m_notifier != null){
				m_notifier.NotifyLockStatus(locked);
			}
			// for "0"  - locked == true / "1"  - locked == false
			ConnectionSplashManager.getInstance().notifySplash();
			break;
		}
	}

	private String getUrl() {
		String finalUrl = config.getServerDomain()
				+ "/mobilePages/remoteUpdate.aspx";

		finalUrl += "?DLID=" + config.getSerial();

		return finalUrl;
	}

	public void request() {
		// Every body starts with the serial. Step 1 sends only that, and step 3 adds one flag, for
		// example "DLID=<serial>&isSuccess=True".
		request = "DLID=" + config.getSerial();

		switch (requestStage) {
		case 2:
			try {
				request += "&configuration="
						+ ConfigXmlCreator.createConfigXml(
								ConfigInterface.getInstance()
										.getDBConfiguration(), config);
			} catch (Exception e) {
				// If building the XML fails, the request is still sent, just without the
				// configuration parameter.
				e.printStackTrace();
			}
			break;
		case 3:
			request += "&isSuccess=";
			request += updateSuceeded ? "True" : "False";
			break;
		}

		connection();
	}

	private String buildPostRequest() {
		return request;
	}

	private void connection() {
		HTTPEngine request = new HTTPEngine();
		request.setPostData(buildPostRequest());
		request.setMethod("POST");
		request.setUrl(getUrl());
		if (contentType != null) {
			request.setContentType(contentType);
		}
		// This observer is registered before the thread starts, so it is in place before the
		// request runs.
		request.addObserver(this);

		new Thread(request).start();
	}

	protected void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void update(Observable observable, Object data) {
		this.data = data;
		// Detaching from each engine after its single response matters because connection()
		// creates a new engine for every step.
		observable.deleteObserver(this);
		processResponse.run();
	}
	
	public interface RemoteLicenseAdapterNotifier{
		//this will be called on lock status
		public void NotifyLockStatus(boolean lockStatus);
	}
}
