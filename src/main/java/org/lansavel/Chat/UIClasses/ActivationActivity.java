package org.lansavel.Chat.UIClasses;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import org.lansavel.chatty.R;

/**
 * The chat account settings: user, password, server host and port, auto-login and staying online
 * in background. They are kept in the default shared preferences under the keys XMPPSettings
 * reads. A host that cannot be a server name or an empty user is refused with its message.
 */
public class ActivationActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.activation_activity_title);
		addPreferencesFromResource(R.xml.activation_preferences);
		findPreference("xmppUsername").setOnPreferenceChangeListener(new Check(R.string.user_details_dialog_bad_username)
		{
			@Override boolean isValid(String value)
			{
				return value.trim().length() > 0;
			}
		});
		findPreference("xmppHost").setOnPreferenceChangeListener(new Check(R.string.server_details_dialog_bad_host)
		{
			@Override boolean isValid(String value)
			{
				return value.matches("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?");
			}
		});
	}

	/** refuses a value that is not valid and tells why */
	private abstract class Check implements OnPreferenceChangeListener
	{
		private final int messageId;

		Check(int messageId)
		{
			this.messageId = messageId;
		}

		abstract boolean isValid(String value);

		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean valid = newValue != null && isValid(newValue.toString());
			if (!valid)
			{
				Toast.makeText(ActivationActivity.this, messageId, Toast.LENGTH_LONG).show();
			}
			return valid;
		}
	}
}
