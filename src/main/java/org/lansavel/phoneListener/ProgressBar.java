package org.lansavel.phoneListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import org.lansavel.R;
import org.lansavel.db.Consts;
import org.lansavel.db.DiversionModeConst;
import org.lansavel.util.MmxLog;
import org.lansavel.util.contactsapi.ContactsApi;

/**
 * 
 * This shows a progress bar while the user is waiting for the Call Through
 * Server to respond. If the status calls for a direct call, calling the
 * native dialer is done from this class.
 * 
 */
public class ProgressBar extends Activity implements Observer {
	/**
	 * Shared singleton. Each instance registers itself as an observer in onCreate and unregisters
	 * only through finishActivity.
	 */
	private static HttpCallManager httpMgr;
	private static final int FALL_BACK_DIALOG = 0;
	private static final int ERROR_MSG_DIALOG = 1;
	private int status;

	public static final int PROGRESS_CT = 0;
	public static final int PROGRESS_CB = 1;
	static {
		httpMgr = HttpCallManager.getInstance();
	}

	public static final String EXTRA_DIALOG_TYPE = "EXTRA_DIALOG_TYPE";
	public static final String EXTRA_DEST_NUMBER = "EXTRA_DEST_NUMBER";
	public static final String EXTRA_CONVERTED_NUMBER = "EXTRA_CONVERTED_NUMBER";
	/**
	 * mode is static and shared by every instance. onResume switches it to MODE_FORWARD after the
	 * first resume, so a later resume forwards to forwardClass until setMode changes it back.
	 */
	public static int MODE_STRAIGHT = 0, MODE_FORWARD = 1, mode = MODE_STRAIGHT;
	
	private static Class forwardClass;
	
	private ProgressBarBean mBean;
	
	public static void setMode(int mode) {
		ProgressBar.mode = mode;
	}
	public static void setForwarsClass(Class forwardClass) {
		ProgressBar.forwardClass = forwardClass;
	}	
	private static FallBackDialog mCustomizedFallBack = null;

	public static abstract class FallBackDialog {
		public abstract Dialog showFallBackDialog(ProgressBar activity,
				String converterNum, String dialedNum, int callType);
	}

	public static void setCustomizedFallBack(FallBackDialog object) {
		mCustomizedFallBack = object;
	}

	/**
	 * Initialization of ProgressBar Activity. Observes HttpCallManager. Called
	 * when class is created. Initializes and show the progress layout message.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mUpdateResults checks this flag, so updates posted after onDestroy are dropped.
		mActivityRunning = true;
		int type = 0;
		String dialedNumber = "";
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.core_progress_bar);
		setResult(RESULT_OK);
		httpMgr.addObserver(this);
		getWindow().setFeatureDrawableResource(
				Window.FEATURE_LEFT_ICON, R.drawable.icon);
		// Without extras, dialedNumber stays empty and type stays PROGRESS_CT.
		if (getIntent().getExtras() != null)
			dialedNumber = getIntent().getExtras().getString(EXTRA_DEST_NUMBER);
		StringBuffer prompt = new StringBuffer();
		prompt.append(getText(R.string.progress_bar));
		prompt.append(' ');
		prompt.append(getContactName(dialedNumber));
		if (getIntent().getExtras() != null) {
			type = getIntent().getExtras().getInt(EXTRA_DIALOG_TYPE);
		}

		if (type == PROGRESS_CB) {
			prompt.append(getText(R.string.accept_next_call));
		}
		setTitleColor(Color.rgb(255, 255, 0));
		TextView promptMsg = (TextView) findViewById(R.id.progress_bar_text_view);
		promptMsg.setText(prompt.toString());
		promptMsg.setTextColor(Color.rgb(255, 255, 0));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActivityRunning = false;
	}

	/**
	 * Used to make sure the progess bar progress dialog remains active if
	 * orientation changes from portrait to landscape
	 * */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MmxLog.d("ProgressBar: onConfigurationChanged: " + newConfig);
	}

	/*
	 * finish() may be requested more than once, so we check isFinishing
	 * first.
	 */
	public void finishActivity() {
		if (!isFinishing()) {
			// Unregistering here stops further status updates from reaching an activity that is
			// finishing.
			httpMgr.deleteObserver(this);
			finish();
		}
	}
	/*
	 * KEYCODE_ENDCALL and KEYCODE_BACK cancel the current call
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_ENDCALL || keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// If cancelling succeeds, the activity stays open and waits for the next status
				// from httpMgr. The key is consumed either way.
				httpMgr.cancelCurrentCall();
			} catch (RuntimeException e) {
				// cancelling failed, so close with RESULT_CANCELED
				setResult(RESULT_CANCELED);
				finishActivity();
			}

			consumed = true;
		}
		return consumed;
	}

	@Override
	protected void onPause() {
		MmxLog.d("ProgressBar: onPause: ");
		super.onPause();
		// Leaving the screen for any reason ends the activity and its observation.
		finishActivity();
	}

	@Override
	protected void onResume() {
		MmxLog.d("ProgressBar: onResume: ");
		super.onResume();
		// Forwarding happens only from the second resume on. The new activity is started before
		// this one finishes.
		if (mode == MODE_FORWARD && forwardClass != null) {
			Intent intent = new Intent(this, forwardClass);
			startActivity(intent);
			finishActivity();
		}
		mode = MODE_FORWARD;
	}

	private String getContactName(String dialedNumber) {
		String name = ContactsApi.getApi().getContactNameFromNumber(dialedNumber);
        if (name == null || name.length() == 0) {
            name = dialedNumber;
        }
        return name;
	}
	private final Handler mHandler = new Handler();
	
	/**
	 * Posted from update(), which is called from the notifyObservers() of
	 * HttpCallManager. It does different things based on the status:
	 *  -3 finishes the activity,
	 *  -6 forces a direct call and finishes the activity,
	 *   0 does nothing,
	 * anything else shows the fallback dialog.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if (!mActivityRunning) {
				return;
			}
			MmxLog.d("ProgressBar.mUpdateResults.new Runnable() {...}: run: " + status);
			// A non-empty server message gets its own dialog, in addition to whatever the status
			// switch below does.
			if (mBean != null && mBean.getmMsg() != null && mBean.getmMsg().length() > 0) {
				showDialog(ERROR_MSG_DIALOG);
			}
			switch (status) {
			case Consts.HTTP_CB_ACTION_COMPLETED:
				// call back
				finishActivity();
				break;

			case Consts.HTTP_CB_ACTION_FB_TO_CT:
				// force direct call
				if (Caller.getCallable() != null) {
					Caller.getCallable().setOverRideMode(DiversionModeConst.DIVERSION_MODE_CALLTHROUGH);
					Caller.setMode(Caller.DivertMode.MODE_IGNORE_PROMPT);
					call();
				}
				// The activity ends whether or not a direct call was placed.
				finishActivity();
				break;

			case 0:
				// call succeed - do nothing
				break;

			default:
				// any other status creates the fallback dialog
				try {
					// If the dialog cannot be shown, finish instead of leaving the progress screen
					// waiting.
					showDialog(FALL_BACK_DIALOG);
				} catch (Exception e) {
					MmxLog.d("ProgressBar: enclosing_method: showing dialog failed");
					e.printStackTrace();
					finishActivity();
				}
				break;
			}

		}
	};

	/**
	 * Called from the notifyObservers() of HttpCallManager This function is run
	 * on the calling thread
	 */

	public void update(Observable observable, Object data) {
		// Runs on the notifying thread. It posts the values to the handler's thread, which
		// stores the fields there. An Integer clears mBean so an earlier message is not shown again.
		// Other data types leave status unchanged but still post the update.
		Integer newStatus = null;
		ProgressBarBean newBean = null;
		if (data instanceof Integer) {
			newStatus = (Integer) data;
		} else if (data instanceof ProgressBarBean) {
			newBean = (ProgressBarBean) data;
			try {
				// A code that does not parse becomes -2, which takes the fallback dialog path.
				newStatus = Integer.valueOf(newBean.getmCode());
			} catch (Exception intExc) {
				intExc.printStackTrace();
				newStatus = Consts.HTTP_CB_ACTION_FAILED;
			}
		}
		final Integer postedStatus = newStatus;
		final ProgressBarBean postedBean = newBean;
		mHandler.post(new Runnable() {
			public void run() {
				if (postedStatus != null) {
					status = postedStatus.intValue();
					mBean = postedBean;
				}
				mUpdateResults.run();
			}
		});

	}

	/**
	 * Android calls this only on the first showDialog for each id and reuses the dialog
	 * afterwards. So the error text below comes from mBean as it was at that first call.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		case FALL_BACK_DIALOG:
			// use customized fall back first
			if (mCustomizedFallBack != null) {
				// Assumes the intent carries extras, unlike onCreate, which tolerates none.
				String convertedNum = getIntent().getExtras().getString(
						EXTRA_CONVERTED_NUMBER);
				String dialedNumber = getIntent().getExtras().getString(
						EXTRA_DEST_NUMBER);
				dialog = mCustomizedFallBack.showFallBackDialog(this,
						convertedNum, dialedNumber, 9);
			} else {
				// if no customized fallback then use this defualt handling code
				CharSequence[] options = new CharSequence[] {
						getString(R.string.fb_try_again),
						getString(R.string.fb_direct_dial),
						getString(R.string.fb_cancel) };
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Call Failed");

				builder.setCancelable(true);
				// -1 leaves no option preselected. Choice 0 retries, 1 dials directly, and
				// anything else cancels.
				builder.setSingleChoiceItems(options, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									switch (id) {
									case 0:
										// Try again
										if (Caller.getCallable() != null) {
										    String dialedNumber = getIntent().getExtras().getString(EXTRA_DEST_NUMBER);
											String convertedNum = getIntent().getExtras().getString(EXTRA_CONVERTED_NUMBER);
											// Retrying keeps this activity open. Only the dialog
											// is dismissed.
											int callType = getIntent().getExtras().getInt(EXTRA_DIALOG_TYPE) == PROGRESS_CT ? DiversionModeConst.DIVERSION_MODE_HTTP_CT : DiversionModeConst.DIVERSION_MODE_HTTP_CB;
											Caller.getCallable().httpCall(ProgressBar.this, convertedNum, dialedNumber, callType);
										}
										break;
									case 1:
										// Direct dial
										Caller.setMode(Caller.DivertMode.MODE_DIRECT_CALL);
										call();
										finishActivity();
										break;
									default:
										// Cancel
										finishActivity();
										break;
									}
									dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
									finishActivity();
								}
							}
						});

				//handle back button
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						boolean consumed = false;
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							setResult(RESULT_CANCELED);
							finishActivity();
							consumed = true;
						}
						return consumed;
					}
				});

				dialog = builder.create();
			}
			break;

		case ERROR_MSG_DIALOG:
			AlertDialog.Builder builderMsg = new AlertDialog.Builder(this);
			builderMsg.setTitle("Call Failed");
			builderMsg.setCancelable(true);
			builderMsg.setMessage(mBean.getmMsg());
			builderMsg.setPositiveButton(R.string.fb_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finishActivity();
						}
					});
			dialog = builderMsg.create();
			break;
		}
		return dialog;
	}

	private void call() {
		// Requires the intent to carry extras.
		String dialedNum = getIntent().getExtras().getString(EXTRA_DEST_NUMBER);
		Intent mIntent = new Intent(Intent.ACTION_CALL, Uri
				.fromParts("tel", dialedNum, null));
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mIntent);
	}

	/**
	 * Holds a status code as text, which update parses into status, and an optional message. A
	 * non-empty message triggers ERROR_MSG_DIALOG.
	 */
	public static class ProgressBarBean  {
		String mCode;
		
		public String getmCode() {
			return mCode;
		}
		public void setmCode(String mCode) {
			this.mCode = mCode;
		}
		public String getmMsg() {
			return mMsg;
		}
		public void setmMsg(String mMsg) {
			this.mMsg = mMsg;
		}
		public ProgressBarBean(String mCode, String mMsg) {
			super();
			this.mCode = mCode;
			this.mMsg = mMsg;
		}
		String mMsg;
		public ProgressBarBean() {
			super();
		}
	}
	private boolean mActivityRunning = false;

}
