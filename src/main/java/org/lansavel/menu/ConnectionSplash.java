/*
 * Shows a "connecting" screen that closes itself when ConnectionSplashManager notifies it. It
 * registers as an observer in onCreate and deregisters in both finishActivity and onDestroy. Back
 * is swallowed, so the user cannot leave the screen.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import org.ixmera.gen_i.R;

public class ConnectionSplash extends Activity implements Observer 
{
	public static final String SHOW_SPLASH = "SHOW_SPLASH";
	public static final String DONT_REMOVE_SPLASH = "DONT_REMOVE_SPLASH";
	
	@Override
	protected void onDestroy()
	{
		ConnectionSplashManager.getInstance().deleteObserver(this);
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setTitle(getString(R.string.app_name));
		
		// requestWindowFeature has to come before setContentView, and the icon drawable can only
		// be set after it.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.progress_bar);
		
		ConnectionSplashManager.getInstance().addObserver(this);
		
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo);
		
		final TextView promptMsg = (TextView) findViewById(R.id.progress_bar_text_view);
		promptMsg.setText(getString(org.lansavel.R.string.connecting));
	}
	
	private void finishActivity()
	{
		// The guard keeps repeated notifications from deregistering and finishing a second time.
		if (!isFinishing())
		{
			ConnectionSplashManager.getInstance().deleteObserver(this);
    		finish();
		}
	}
	
	@Override
	public void update(Observable observable, Object data) 
	{
		finishActivity();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;
		
		// Back skips super.onKeyDown, so the default handling that would finish the activity never
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Cancel the exit
			result = false;
		}
		else
			result = super.onKeyDown(keyCode, event);

		return result;
	}
}
