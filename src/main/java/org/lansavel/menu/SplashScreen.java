/*
 * Shows the splash layout for two seconds, then routes the user by stored configuration. With no
 * customer number it goes to activation; when the application is enabled it goes to Login;
 * otherwise it shows a lock dialog. From that dialog the user can ask the remote licence server
 * again. The answer comes back through NotifyLockStatus, which either starts call control and
 * opens Login or shows the lock dialog again. All keys are swallowed while the splash is shown.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.db.ConfigInterface;
import org.lansavel.menu.activation.ActivationCodeActivity;
import org.lansavel.menu.adapter.RemoteLicenseAdapter;
import org.lansavel.phoneListener.Caller;
import org.lansavel.util.ApplicationContext;
import org.ixmera.gen_i.R;

public class SplashScreen extends Activity implements RemoteLicenseAdapter.RemoteLicenseAdapterNotifier
{
/**
 * Message id for ending the splash, also used to cancel it in onDestroy.
 */
private static final int STOPSPLASH = 0;
//time in miliseconds
private static final long SPLASHTIME = 2000; 
private ConfigInterface config;
/**
 * Last raw customer number read by getCustomerNumber.
 */
private String customerNumber;

private Handler splashHandler = new Handler() 
{
	public void handleMessage(Message msg) 
	{
	    switch (msg.what) 
	    {
	        case STOPSPLASH:
	            //remove SplashScreen from view
	            Intent intent;
	            // No stored customer number (-1) goes to activation; any stored number, even 0,
	            // goes on to the lock check.
	            if(getCustomerNumber() > -1) 
	        	{
	            	String enbl = ConfigInterface.getInstance().getEnbl();
	        		// A missing or "0" enabled flag means the application is locked
	        		boolean notLocked = !(enbl == null || "0".equals(enbl));
		        	if(notLocked == false)
		        	{
		        		showDialog(2048);
		        		// Returns before starting anything and before super.handleMessage, so the
		        		// lock dialog is left showing over the splash.
		        		return;
		        	}
		        	else
		        	{
		        		intent = new Intent(SplashScreen.this, Login.class);
		        	}
	        	}
	            else
	            {
	            	intent = new Intent(SplashScreen.this, ActivationCodeActivity.class);
	            }
	            // The splash is finished after the next screen starts, so back does not return to
	            // it.
	            SplashScreen.this.startActivity(intent);
	            SplashScreen.this.finish();	           
	            // Run next activity
	            break;
	    }
	    super.handleMessage(msg);
	}
};

private int getCustomerNumber()
{
	int ret = -1;
	customerNumber = ConfigInterface.getInstance().getCustomerNumber();
	if(customerNumber != null)
	{
		// A stored value that is not a number makes parseInt throw here.
		ret = Integer.parseInt(customerNumber);
	}
	return ret;
}

/**
 * Schedules the end of the splash screen.
 */
private void removeSplash() 
{
    //Get a message associate to "STOPSPLASH" 
    Message msg = new Message();
    // The stop message is posted with a 2000 ms delay; onDestroy removes it if the activity goes
    // away first.
    msg.what = STOPSPLASH;
    //Send message after SPLASHTIME
    splashHandler.sendMessageDelayed(msg, SPLASHTIME);
}

/** Called when the activity is first created. */
@Override
public void onCreate(Bundle icicle) 
{
	super.onCreate(icicle);
	// Once the app is opened, the screens that the call receiver starts show in recents; repeated
	// creation leaves the flag cleared.
	Caller.FLAG_ACTIVITY_NEW &= ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;

	setContentView(R.layout.splash);
	removeSplash();
}    

@Override
protected void onDestroy()
{
	// Drops a pending stop message, so a splash closed early does not open Login or activation
	// afterwards.
	splashHandler.removeMessages(STOPSPLASH);
	super.onDestroy();
}

/** {@inheritDoc} */
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	// Ignore all keys
	return true;
}

@Override
protected Dialog onCreateDialog(int id) 
{
	Dialog dialog = null;
	switch(id)
	{
		// Dialog 2048 is the lock notice. Checking the licence shows the connection splash and
		// asks the remote licence server, whose answer comes back in NotifyLockStatus; closing
		// ends this activity.
		case 2048:
			String message = getString(R.string.app_locked);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.notice)
			.setMessage(message)
			.setPositiveButton(R.string.check_licence, 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
						Intent intent = new Intent(SplashScreen.this, ConnectionSplash.class);
						startActivity(intent);
						// This activity is the notifier the adapter reports the lock state to.
						RemoteLicenseAdapter rl = new RemoteLicenseAdapter(SplashScreen.this);
						rl.request();
					}
				})
			.setNegativeButton(R.string.close, 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
						finish();
					}
				}
			).create();
		break;
		default:
			return super.onCreateDialog(id);
	}
	return dialog;
}

/**
 * Notification from remote License server if application is locked 
 * 
 * @param isLocked
 * true if the application is locked
 */
public void NotifyLockStatus(boolean isLocked) 
{
	// When unlocked, starts call control with the stored credentials and then opens Login; the
	// port must parse as an integer.
	if(isLocked == false)
	{
		config = ConfigInterface.getInstance();
		BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(), config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));
		BroadsoftManager.getManager().startMcm(ApplicationContext.get(), broadsoftConfiguration, new Handler());			
		// Run application
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);
	}
	else
	{
		// The lock dialog is posted through runOnUiThread, so it is shown on the UI thread
		// whichever thread delivers the callback.
		runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			showDialog(2048);
    		}
    	});
	}
}
}
