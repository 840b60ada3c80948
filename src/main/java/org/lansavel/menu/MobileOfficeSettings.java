/*
 * Shows the do-not-disturb and simultaneous-ring states and opens the screens that change them,
 * along with call forwarding and voice mail. The labels are read from resParser on creation, after
 * an OK result from those screens, and on each update. Pressing Back returns RESULT_OK, which lets
 * the calling screen send pending changes. The synchronize menu item fetches the PBX settings
 * again, without the directory lists.
 */
package org.lansavel.menu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.Observable;

import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.client.PbxGetListener.PbxService;
import org.lansavel.customer.CustomerFirstTimeInitializer;
import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.ixmera.gen_i.R;

public class MobileOfficeSettings extends UIStatus
{
	/**
	 * Request codes for the four sub-screens. Only DO_NOT_DISTURB and SIM_RING results refresh a
	 * label here.
	 */
	private static final int DO_NOT_DISTURB = 0;
	
	private static final int CALL_FORWARD = 1;
	
	private static final int SIM_RING = 2;
	private static final int VOICE_MAIL = 3;

	private TextView doNotDisturbStateTextView;
	
	private TextView simultaneousRingStateTextView;
	public static final String UPDATE_SERVER = "UPDATE_SERVER";
	
	final Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
        // config is read here and used by the synchronize menu item for the mode check and the
        // call-control account.
        config = ConfigInterface.getInstance();
		setContentView(R.layout.mobile_office_settings);
		loginTextView = (TextView) findViewById(R.id.LoginTextView);
		lastSyncTextView = (TextView) findViewById(R.id.LastSyncTextView);

		updateStatus();
		
        doNotDisturbStateTextView = (TextView) findViewById(R.id.DoNotDisturbStateTextView);
        // ON and OFF index the shared on/off labels according to the parser's current flags.
        doNotDisturbStateTextView.setText(onOffItems[resParser.isMDndActive() ? ON : OFF]);
  

        simultaneousRingStateTextView = (TextView) findViewById(R.id.SimultaneousRingStateTextView);
        simultaneousRingStateTextView.setText(onOffItems[resParser.isMSimRingActive() ? ON : OFF]);
     
        setOnClick(R.id.DoNotDisturb, DoNotDisturb.class, DO_NOT_DISTURB);
        setOnClick(R.id.SimultaneousRing, SimultaneousRinging.class, SIM_RING);
        setOnClick(R.id.CallForward, CallForward.class, CALL_FORWARD);
        setOnClick(R.id.VoiceMail, VoiceMail.class,VOICE_MAIL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case DO_NOT_DISTURB:
				doNotDisturbStateTextView.setText(onOffItems[resParser.isMDndActive() ? ON : OFF]);
				break;
			case SIM_RING:
				simultaneousRingStateTextView.setText(onOffItems[resParser.isMSimRingActive() ? ON : OFF]);
				break;
			}
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back always reports RESULT_OK, even without changes; the caller then checks its
			// update mask before sending anything. The key is still passed to the superclass.
			setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void update(Observable observable, Object data)
	{
		super.update(observable, data);
		// The labels are set through runOnUiThread because update may be called from another
		// thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
                doNotDisturbStateTextView.setText(onOffItems[resParser.isMDndActive() ? ON : OFF]);
                simultaneousRingStateTextView.setText(onOffItems[resParser.isMSimRingActive() ? ON : OFF]);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 11, 0, R.string.synchronize);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	  boolean handled = true;
		switch (item.getItemId())
		{
		case 11:
			// Outside business mode this shows dialog 2055. Otherwise it shows ConnectionSplash
			// and requests the settings services only: remote office and both directory lists are
			// dropped, and third-party voice mail is dropped unless the connection is secure.
			if (!config.getGeneralMainMode())
			{
				showDialog(2055);
			}
			else
			{
			    start(ConnectionSplash.class);
				
				BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(),
						config.getCallControlPwd(), config.getCallControlServer(), Integer.parseInt(config
																																						.getCallControlPort()));
				EnumSet<PbxService> geniSet = EnumSet.allOf(PbxService.class);
				geniSet.remove(PbxService.REMOTE_OFFICE);
				geniSet.remove(PbxService.PERSONAL_PHONE_LIST_GET_LIST);
				geniSet.remove(PbxService.PHONE_DIRECTORY_GET_LIST);
				if (!BroadsoftManager.getManager().isSecure()){
					geniSet.remove(PbxService.THIRD_PARTY_VOICE_MAIL_SUPPORT);
				}
				BroadsoftManager.getManager().getPbx(ApplicationContext.get(), broadsoftConfiguration, geniSet, this);
			}
            break;
        default:
            // Unknown items are reported as not handled.
            handled = false;
		}

		return handled;
	}
    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered only while in the foreground.
        CustomerFirstTimeInitializer.registerObserver(this);
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	CustomerFirstTimeInitializer.unRegisterObserver(this);
    }	
}
