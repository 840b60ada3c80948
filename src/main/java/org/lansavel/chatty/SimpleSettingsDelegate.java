/*
 * Reads and writes XMPP settings in the given activity's default shared preferences. When the
 * loaded settings fail XMPPController's validity check and the caller is not just checking, it
 * starts ActivationActivity for a result with the stored request code, and still returns the
 * invalid settings.
 */
package org.lansavel.chatty;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.lansavel.Chat.UIClasses.ActivationActivity;
import org.lansavel.Chat.XMPP.IXMPPSettingsDelegate;
import org.lansavel.Chat.XMPP.XMPPController;
import org.lansavel.Chat.XMPP.XMPPSettings;

public class SimpleSettingsDelegate implements IXMPPSettingsDelegate {

	private Activity context;
	private int activityRequestCode;
	
	public SimpleSettingsDelegate(Activity context, int activityRequestCode) {
		this.context = context;
		this.activityRequestCode = activityRequestCode;
	}
	
	/**
	 * justChecking set to true turns this into a pure read with no activity launch.
	 */
	public XMPPSettings getCurrentXMPPSettings(boolean justChecking) {
		XMPPSettings settings = XMPPSettings.getSettings(PreferenceManager.getDefaultSharedPreferences(context));
		
		// If these settings are invalid, kick off the activity to get a valid one
		if (!XMPPController.isValidSettings(settings) && !justChecking) {
			Intent i = new Intent(context, ActivationActivity.class);
			context.startActivityForResult(i, activityRequestCode);
		}
		
		return settings;
	}

	public void setCurrentXMPPSettings(XMPPSettings settingsToSave) {
		// Writes to the same default preferences that getCurrentXMPPSettings reads.
		settingsToSave.writeToSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context));
	}

}
