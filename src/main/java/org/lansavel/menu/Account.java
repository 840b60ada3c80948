/*
 * Lists the call-control user and a masked password in two-line rows, and reads both values from
 * ConfigInterface each time a row is drawn. Tapping the password row opens Password with the
 * current password. An OK result that carries a different password is written to the configuration
 * table. The configuration is then reloaded, the rows are redrawn, and accountChanged is set so
 * the Back result reports the change.
 */
package org.lansavel.menu;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.ixmera.gen_i.R;

/**
 * The call-control account: shows the user and lets the stored password be changed through the
 * Password screen. On Back it returns "syncInProc" = "1" when the account changed, so the caller
 * syncs with the new password, else "0".
 */
public class Account extends ListActivity {
	/**
	 * Row positions follow the order of the account string array, and both rowValue and
	 * onListItemClick depend on that order.
	 */
	private static final int USER_ROW = 0;
	private static final int PASSWORD_ROW = 1;

	/**
	 * Request code for Password, which onActivityResult checks before it reads the result.
	 */
	private static final int EDIT_PASSWORD = 1;

	private ConfigInterface config;
	private boolean accountChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_account);
		setTitle(R.string.ACCOUNT);
		config = ConfigInterface.getInstance();

		String[] rowTitles = getResources().getStringArray(R.array.account);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2,
				android.R.id.text1, rowTitles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text2)).setText(rowValue(position));
				return view;
			}
		});
	}

	private String rowValue(int position) {
		switch (position) {
		case USER_ROW:
			return config.getCallControlUser();
		case PASSWORD_ROW:
			// The password itself is never shown.
			String pwd = config.getCallControlPwd();
			// Each character becomes one star, so "abc" shows as "***", and a null password shows
			// an empty value.
			return pwd == null ? "" : pwd.replaceAll(".", "*");
		default:
			return "";
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == PASSWORD_ROW) {
			Intent intent = new Intent(this, Password.class);
			intent.putExtra("pwd", config.getCallControlPwd());
			startActivityForResult(intent, EDIT_PASSWORD);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == EDIT_PASSWORD && resultCode == RESULT_OK && data != null) {
			String pwd = data.getStringExtra("pwd");
			// A missing password or one equal to the stored one is not saved and does not set
			// accountChanged.
			if (pwd != null && !pwd.equals(config.getCallControlPwd())) {
				savePassword(pwd);
				accountChanged = true;
				((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
			}
		}
	}

	private void savePassword(String password) {
		StorageHandler db = null;
		try {
			// The handle is closed in finally even when updateField or the reload throws, and db
			// stays null if getInstance itself throws.
			db = StorageHandler.getInstance();
			db.updateField("configuration", "preferencePwd", password, false);
			// update the application configuration
			config.refreshConfigFromDB();
		} finally {
			if (db != null) {
				db.closeDB();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			// The result is set on every Back, so the caller always gets syncInProc, as "0" when
			// nothing was saved.
			intent.putExtra("syncInProc", accountChanged ? "1" : "0");
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
