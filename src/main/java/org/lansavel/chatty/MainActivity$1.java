package org.lansavel.chatty;

import android.graphics.Bitmap;

import org.lansavel.Chat.XMPP.ChatUtils;

class MainActivity$1 extends ChatUtils.Runner<Bitmap>
 {
	private final MainActivity activity;

	MainActivity$1(MainActivity activity)
	 {
		this.activity = activity;
	}

	/**
	 * Stores the delivered bitmap as the user's own avatar.
	 */
	@Override
	public void execute(Bitmap p)
	{
		activity.dataSource.setMyAvatar(p);
	}
}
