package org.lansavel.phoneListener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.Observable;
import java.util.Observer;

import org.lansavel.db.ConfigInterface;
import org.lansavel.db.DiversionModeConst;
import org.lansavel.menu.HTTPEngine;
import org.lansavel.menu.ResponseBean;
import org.lansavel.util.MmxLog;

/**
 * Carries the HTTP call-back (mode 9) and HTTP call-through (mode 10) requests to the provider's
 * server, which places the calls, and tells its observers (ProgressBar) how the call goes: an
 * Integer status, or a ProgressBar.ProgressBarBean when the server sent a message with it.
 * -3: the server calls back (or the call was cancelled), -6: dial the number directly,
 * 0: the call goes through (for call-through, the access number is dialled here), any other
 * status: the call failed.
 * The server answers with the status on the first line of its body and an optional message on
 * the next.
 */
public class HttpCallManager extends Observable implements Observer {

	private static final String HTTP_CALL_PAGE = "/mobilePages/httpCall.aspx";
	private static final String ACTION_CALL = "call";
	private static final String ACTION_CANCEL = "cancel";

	private static HttpCallManager instance;

	/** The request whose answer is awaited; answers of other requests are dropped. */
	private HTTPEngine mPendingRequest;
	private String mPendingAction;
	/** The last call request that has neither been answered nor cancelled. */
	private boolean mCallPending;
	private Context mContext;
	private String mDialedNumber;
	private int mCallDiversionMode;

	private HttpCallManager() {
	}

	public static synchronized HttpCallManager getInstance() {
		if (instance == null)
			instance = new HttpCallManager();
		return instance;
	}

	/**
	 * Asks the server to place the call: a call-back for mode 9, a call-through for mode 10.
	 */
	public synchronized void httpCall(Context context, String convertedNum, String dialedNumber, int callDiversionMode) {
		MmxLog.d("HttpCallManager: httpCall: " + convertedNum + ", mode " + callDiversionMode);
		mContext = context.getApplicationContext();
		mDialedNumber = dialedNumber;
		mCallDiversionMode = callDiversionMode;
		mCallPending = true;
		send(ACTION_CALL, convertedNum);
	}

	/**
	 * Drops the pending request: its answer reaches nobody.
	 */
	public synchronized void cancelHTTPAction() {
		MmxLog.d("HttpCallManager: cancelHTTPAction");
		mPendingRequest = null;
		mCallPending = false;
	}

	/**
	 * Asks the server to cancel the call it is placing; its answer is notified as any status.
	 * @throws IllegalStateException when no call is pending.
	 */
	public synchronized void cancelCurrentCall() {
		MmxLog.d("HttpCallManager: cancelCurrentCall: " + mCallPending);
		if (!mCallPending)
			throw new IllegalStateException("no call in progress");
		mCallPending = false;
		send(ACTION_CANCEL, "");
	}

	private void send(String action, String destination) {
		ConfigInterface config = ConfigInterface.getInstance();
		String serial = config.getSerial();
		HTTPEngine request = new HTTPEngine();
		request.setMethod(HTTPEngine.METHOD_POST);
		request.setContentType("application/x-www-form-urlencoded");
		request.setUrl(config.getServerDomain() + HTTP_CALL_PAGE + "?DLID=" + serial);
		try {
			request.setPostData("DLID=" + URLEncoder.encode(serial, "UTF-8")
					+ "&action=" + action
					+ "&type=" + (mCallDiversionMode == DiversionModeConst.DIVERSION_MODE_HTTP_CT ? "CT" : "CB")
					+ "&dest=" + URLEncoder.encode(destination, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		request.addObserver(this);
		mPendingRequest = request;
		mPendingAction = action;
		new Thread(request).start();
	}

	/**
	 * Called by HTTPEngine, on its thread, with the ResponseBean of a request.
	 */
	public void update(Observable observable, Object data) {
		observable.deleteObserver(this);
		ResponseBean response = (ResponseBean) data;
		MmxLog.d("HttpCallManager: update: " + response);
		Object status;
		synchronized (this) {
			if (observable != mPendingRequest)
				return;
			mPendingRequest = null;
			mCallPending = false;
			status = parse(response);
			if (isAccepted(response) && ACTION_CALL.equals(mPendingAction) && mCallDiversionMode == DiversionModeConst.DIVERSION_MODE_HTTP_CT)
				dialAccessNumber();
		}
		setChanged();
		notifyObservers(status);
	}

	private static boolean isAccepted(ResponseBean response) {
		String code = response.getCode();
		if (!"200".equals(code) && !"201".equals(code))
			return false;
		String body = response.getMessage();
		String first = (body == null ? "" : body.trim()).split("\r?\n", 2)[0].trim();
		try {
			return Integer.parseInt(first) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private Object parse(ResponseBean response) {
		String code = response.getCode();
		String body = response.getMessage();
		// Without an HTTP success the general error of HTTPEngine is told with its code.
		if (!"200".equals(code) && !"201".equals(code))
			return new ProgressBar.ProgressBarBean(code, body);
		String[] lines = (body == null ? "" : body.trim()).split("\r?\n", 2);
		String message = lines.length > 1 ? lines[1].trim() : "";
		try {
			Integer status = Integer.valueOf(lines[0].trim());
			if (message.length() == 0)
				return status;
		} catch (NumberFormatException e) {
			MmxLog.e("HttpCallManager: parse: bad status: " + lines[0]);
		}
		return new ProgressBar.ProgressBarBean(lines[0].trim(), message);
	}

	/**
	 * The server has taken the destination: the call goes through the call-through access number
	 * (mode 10 uses those of mode 3), which CallListener cleans from the call log afterwards.
	 */
	private void dialAccessNumber() {
		ConfigInterface config = ConfigInterface.getInstance();
		String locationCode = LocationCode.getLocationCode(config);
		final String accessNum = config.getAccessNumber(DiversionModeConst.DIVERSION_MODE_CALLTHROUGH, locationCode, config.getAccessNumOption(DiversionModeConst.DIVERSION_MODE_CALLTHROUGH), mDialedNumber);
		MmxLog.d("HttpCallManager: dialAccessNumber: " + accessNum);
		if (accessNum == null || accessNum.length() == 0)
			return;
		CallListener.getInstance().setAccessNumber(accessNum);
		final Context context = mContext;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + accessNum.replaceAll("#", "%23")));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
	}
}
