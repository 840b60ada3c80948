/*
 * A singleton PhoneStateListener, registered with TelephonyManager for call-state changes. It
 * coordinates GSM calls with the VoIP side through Receiver and cleans up the call log. Callers
 * set the access number, the dialed number and a CallHandler before a call. When the state returns
 * to IDLE, the handler receives those numbers, and 2000 ms later matching outgoing log entries are
 * deleted if the current Callable asks for it. RINGING cancels Caller's callback timer and may put
 * the VoIP call on hold. listen(LISTEN_NONE) switches off all handling. Every state is also
 * forwarded to an optional InCallNotificationManager.
 */
package org.lansavel.phoneListener;

import android.content.Context;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import org.lansavel.R;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;

public class CallListener extends PhoneStateListener {

	/**
	 * volatile is required for the double-checked locking in getInstance to publish a fully
	 * constructed object.
	 */
	private static volatile CallListener instance;
	private Context context;
	private String accessNumber;
	private String dialedNumber;
	/**
	 * Acts only as an on/off switch checked in onCallStateChanged. Changing it does not change the
	 * TelephonyManager registration.
	 */
	private int listenEvents = PhoneStateListener.LISTEN_CALL_STATE;
	private CallHandler callHandler;
	private InCallNotificationManager mInCallNotificationManager;
	/**
	 * Remembering the previous state lets IDLE recognise a ringing call that ended without being
	 * answered.
	 */
	private int prevState = TelephonyManager.CALL_STATE_IDLE;
	private IVoIPCustomizable voIPCustomizable;

	private CallListener() {
		MmxLog.d("CallListener: CallListener: ");
		context = ApplicationContext.get();
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
		// The field is always null during construction, so the default is installed here until
		// setVoIPCustomizable replaces it.
		if (voIPCustomizable == null) {
			voIPCustomizable = new DefaultVoIPCustomizable();
		}
	}

	public static CallListener getInstance() {
		if (instance == null) {
			synchronized (CallListener.class) {
				if (instance == null) {
					instance = new CallListener();
				}
			}
		}
		MmxLog.d("CallListener: getInstance");
		return instance;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (listenEvents == PhoneStateListener.LISTEN_NONE) {
			return;
		}
		MmxLog.d("CallListener: onCallStateChanged");
		super.onCallStateChanged(state, incomingNumber);
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			MmxLog
					.d("CallListener: onCallStateChanged: TelephonyManager.CALL_STATE_IDLE");
			// Going from ringing to idle undoes the hold placed at RINGING when VoIP and GSM
			// cannot run together.
			if (prevState == TelephonyManager.CALL_STATE_RINGING
					&& voIPCustomizable.useVoIP()) {
				if (!Receiver.getSupportVoIPnGSM()) {
					Receiver.unhold(context);
				}
			}
			prevState = state;
			if (callHandler != null) {
				callHandler.processCall(dialedNumber, accessNumber);
			}
			// new Handler() binds to the looper of the thread that delivered this callback, and
			// the log cleanup runs 2000 ms after the idle state.
			new Handler().postDelayed(new Runnable() {

				public void run() {
					if (Caller.getCallable() != null
							&& Caller.getCallable().deleteAccNumFromDeviceLog()) {
						deleteCallLog();
					}
				}
			}, 2000);

			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			MmxLog
					.d("CallListener: onCallStateChanged: TelephonyManager.CALL_STATE_OFFHOOK");
			prevState = state;
			if (voIPCustomizable.useVoIP()) {
				// Off-hook places a hold only when VoIP and GSM are supported together. The
				// unsupported case was already held at RINGING.
				if (Receiver.getSupportVoIPnGSM()) {
					Receiver.hold(context, false);
				}
			}
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			MmxLog
					.d("CallListener: onCallStateChanged: TelephonyManager.CALL_STATE_RINGING");
			prevState = state;
			Caller.cancelCBTimer();

			if (voIPCustomizable.useVoIP()) {
				if (!Receiver.getSupportVoIPnGSM()) {
					Receiver.hold(context, false);
					// The warning is shown only when a VoIP call is actually active.
					if (Receiver.isOnCall()) {
						Toast warnToast = Toast.makeText(context,
								R.string.call_on_hold_due_to_gsm,
								Toast.LENGTH_LONG);
						warnToast.show();
					}
				}
			}
			break;
		}
		if (mInCallNotificationManager != null) {
			mInCallNotificationManager.onCallStateChanged(state);
		}
	}

	private void deleteCallLog() {
		int count = -1;
		try {
			MmxLog.d("CallListener: deleteCallLog: callHandler: " + callHandler
					+ "; accessNumber: " + accessNumber);
			if (accessNumber == null) {
				return;
			}
			// A leading '+' is dropped and the rest is matched as a substring among outgoing
			// calls. For example, "+4412" becomes LIKE "%4412%", which also matches "004412".
			String s = accessNumber.startsWith("+") ? accessNumber.substring(1)
					: accessNumber;
			count = context.getContentResolver().delete(
					CallLog.Calls.CONTENT_URI,
					CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE
							+ " AND number LIKE ?",
					new String[] { "%" + s + "%" });

			// The numbers are cleared only when a handler is set. Without one, the same access
			// number is used again at the next idle.
			if (callHandler != null) {
				accessNumber = null;
				dialedNumber = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		MmxLog.d("CallListener: deleteCallLog: deleted: " + count
				+ " records, accessNumber=" + accessNumber);
	}

	public void setAccessNumber(String accessNumber) {
		this.accessNumber = accessNumber;
	}

	public void setDialedNumber(String dialedNumber) {
		this.dialedNumber = dialedNumber;
		MmxLog.d("CallListener: setDialedNumber: " + dialedNumber);
	}

	public void setCallHandler(CallHandler callHandler) {
		this.callHandler = callHandler;
	}

	public void listen(int events) {
		listenEvents = events;
	}

	public void setInCallNotificationManager(InCallNotificationManager inCallNotificationManager) {
		mInCallNotificationManager = inCallNotificationManager;
	}

	/**
	 * Sends a fake idle state to the notification manager, which must already have been set.
	 */
	public void stopMidCallMenu() {
		mInCallNotificationManager
				.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE);
	}

	public void setVoIPCustomizable(IVoIPCustomizable voIPCustomizable) {
		this.voIPCustomizable = voIPCustomizable;
	}
}
