/*
 * Builds the invite form in code once, in the constructor, and reuses the same dialog on every
 * show. show resets both fields before opening it. The OK button runs invite, which checks the
 * typed address and hands it to XMPPDataSource.inviteBuddy; cancel just closes the dialog.
 */
package org.lansavel.Chat.UIClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.jivesoftware.smack.util.StringUtils;
import org.lansavel.Chat.XMPP.ChatUtils;
import org.lansavel.Chat.XMPP.XMPPDataSource;
import org.lansavel.chatty.R;

/**
 * Asks for a friend's account and server and sends the invitation. The server starts as the own
 * one; an account typed as user@server is taken whole.
 */
public class AddFriendDialog {
	private final Context context;
	private final XMPPDataSource dataSource;
	private final AlertDialog dialog;
	private final EditText account;
	private final EditText service;

	public AddFriendDialog(Context context, XMPPDataSource dataSource) {
		this.context = context;
		this.dataSource = dataSource;

		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setPadding(10, 0, 10, 0);
		TextView accountTitle = new TextView(context);
		accountTitle.setText(R.string.add_friend_dialog_account_title);
		view.addView(accountTitle);
		account = new EditText(context);
		account.setSingleLine();
		account.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		view.addView(account);
		TextView serviceTitle = new TextView(context);
		serviceTitle.setText(R.string.add_friend_dialog_service_title);
		view.addView(serviceTitle);
		service = new EditText(context);
		service.setSingleLine();
		service.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		view.addView(service);

		dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.add_friend_dialog_title)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					invite();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}

	public AlertDialog getDialog() {
		return dialog;
	}

	public void show() {
		account.setText("");
		String ownJid = dataSource.getMyJid();
		// The server field gets the server part of the own jid, or null when no jid is known yet,
		// passed together with the configured host to ChatUtils.failover.
		service.setText(ChatUtils.failover(ownJid == null ? null : StringUtils.parseServer(ownJid), dataSource.getMyHost()));
		dialog.show();
	}

	private void invite() {
		String name = account.getText().toString().trim();
		String server = service.getText().toString().trim();
		String jid = name.contains("@") ? name : name + "@" + server;
		String user = StringUtils.parseName(jid);
		String domain = StringUtils.parseServer(jid);
		if (ChatUtils.isNullOrEmpty(user) || ChatUtils.isNullOrEmpty(domain) || jid.contains(" ") || jid.contains("/")) {
			Toast.makeText(context, R.string.add_friend_dialog_bad_address, Toast.LENGTH_LONG).show();
		} else {
			dataSource.inviteBuddy(jid);
		}
	}
}
