package org.lansavel.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.ixmera.gen_i.R;

/**
 * Base activity of the Mobile Office screens. start(Class) opens another screen, and the numbered
 * dialogs its subclasses show are created here: 2049 (a personal directory request failed), 2050
 * (sync failed), 2051 (the server refused the number), 2055 (sync asked for while the application
 * is off), 10001 and 10002 (the contact is already / is not in the personal directory).
 */
public class Locker extends Activity {

	protected void start(Class<?> classInstance) {
		startActivity(new Intent(this, classInstance));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		int message;
		switch (id) {
		case 2049:
			message = R.string.general_error_msg;
			break;
		case 2050:
			message = R.string.sync_failed;
			break;
		case 2051:
			message = R.string.wrong_number;
			break;
		case 2055:
			message = R.string.sync_app_off;
			break;
		case 10001:
			message = R.string.ab_error_contact_already_in_personal;
			break;
		case 10002:
			message = R.string.ab_error_contact_not_found_in_personal;
			break;
		default:
			return super.onCreateDialog(id);
		}
		return new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(message)
				.setPositiveButton(R.string.ok, null).create();
	}
}
