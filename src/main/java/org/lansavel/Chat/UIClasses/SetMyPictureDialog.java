/*
 * Builds a list dialog of three picture choices once and passes the chosen position to onItem. The
 * camera and album choices start an activity through the IActivityProvider, so the image returns
 * to that activity. The third choice clears the own avatar at once with setMyAvatar(null).
 */
package org.lansavel.Chat.UIClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

import org.lansavel.Chat.XMPP.XMPPDataSource;
import org.lansavel.chatty.R;

/**
 * Lets the user take a photo, pick one from the album or drop the own picture. The photo comes
 * back to the activity, which hands it to onSetMyPicture.
 */
public class SetMyPictureDialog {
	private final IActivityProvider activityProvider;
	private final XMPPDataSource dataSource;
	private final AlertDialog dialog;

	public SetMyPictureDialog(IActivityProvider activityProvider, XMPPDataSource dataSource) {
		this.activityProvider = activityProvider;
		this.dataSource = dataSource;
		Context context = activityProvider.getContext();
		CharSequence[] items = {
			context.getString(R.string.my_picture_dialog_camera),
			context.getString(R.string.my_picture_dialog_album),
			context.getString(R.string.my_picture_dialog_none)
		};
		dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.my_picture_dialog_title)
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int item) {
					onItem(item);
				}
			})
			.create();
	}

	public AlertDialog getDialog() {
		return dialog;
	}

	public void show() {
		dialog.show();
	}

	/**
	 * Cases follow the order of items in the constructor: 0 camera, 1 album, 2 none. Reordering
	 * the array means renumbering these cases, and any other position does nothing.
	 */
	private void onItem(int item) {
		switch (item) {
		case 0:
			activityProvider.startActivityToGetMyPicture(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
			break;
		case 1:
			Intent album = new Intent(Intent.ACTION_GET_CONTENT);
			// Limits the content picker to images of any type.
			album.setType("image/*");
			activityProvider.startActivityToGetMyPicture(album);
			break;
		case 2:
			dataSource.setMyAvatar(null);
			break;
		}
	}
}
