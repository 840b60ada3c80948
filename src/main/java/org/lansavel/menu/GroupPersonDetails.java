/*
 * Shows one enterprise directory person with a presence icon and lets the user start or stop
 * presence monitoring, either from an options list or from the options menu. The icon is worked
 * out by querying the enterprise table in resByUserId, both at creation and each time the
 * registered presence observer fires. The addPresence and removePresence options replace each
 * other at the end of the options list, so only one of them is offered at a time. The menu's
 * presence item is rebuilt on every preparation from the same table value.
 */
package org.lansavel.menu;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.lansavel.broadsoft.content.Directory;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.DeviceDetector;
import org.lansavel.util.MmxLog;
import org.ixmera.gen_i.R;

public class GroupPersonDetails extends PersonDetails implements View.OnLongClickListener {

	public static final int PRESENCE_MENU = 1;
	public static final int TO_PERSONAL_MENU = 4;
	protected DialogOption removePresence;
	protected DialogOption addPresence;
	private Observer mObserver;
	private ImageView presenceState;
	private DialogOption toPersonal;

	/**
	 * Returning false leaves the long press unconsumed.
	 */
	@Override
	public boolean onLongClick(View arg0) {

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = LayoutInflater.from(this).inflate(R.layout.enterprise_details, null);
		setContentView(view);
		view.setOnLongClickListener(this);
		// Passing this as the click listener relies on the superclass implementing
		// View.OnClickListener.
		view.setOnClickListener(this);
		// currentPerson must already be set when super.onCreate returns, because every field below
		// reads it.
		setState(R.id.NameStateTextView, currentPerson.getFirstName());
		setState(R.id.SurnameStateTextView, currentPerson.getLastName());
		setState(R.id.NumberStateTextView, currentPerson.getNumber());
		setState(R.id.ExtensionStateTextView, currentPerson.getExtension());
		setState(R.id.MobileStateTextView, currentPerson.getMobile());
		presenceState = (ImageView) findViewById(R.id.status);
		int resId = resByUserId(currentPerson.getUserId());
		// 0 means no icon applies, and the icon stays hidden as the layout declares it.
		if (resId > 0) {
			presenceState.setVisibility(View.VISIBLE);
			presenceState.setImageResource(resId);
		}
		options = new Vector<DialogOption>();
		options.add(call);
		if (DeviceDetector.getDeviceType() != DeviceDetector.DeviceType.XPERIA) {
			options.add(sms);
		}
		if (ConfigInterface.getInstance().getGeneralMainMode()) {
			toPersonal = new DialogOption(getString(R.string.to_personal)) {

				@Override
				public void onClick() {
					toPersonalDirectory();
				}
			};
			options.add(toPersonal);
		}
		options.add(toContacts);
		// For example, a person with presence 0 starts with addPresence last. Clicking it starts
		// monitoring, shows the unknown icon, and puts removePresence at the end in its place.
		removePresence = new DialogOption(getString(R.string.RemovePresence)) {

			@Override
			public void onClick() {
				removePresenceUser(currentPerson.getUserId());
				((ImageView) findViewById(R.id.status)).setVisibility(View.GONE);
				options.remove(removePresence);
				options.add(addPresence);
			}
		};
		addPresence = new DialogOption(getString(R.string.AddPresence)) {

			@Override
			public void onClick() {
				addPresenceUser(currentPerson.getUserId());
				options.remove(addPresence);
				options.add(removePresence);
			}
		};
		if (currentPerson.getPresence() == 1) {
			options.add(removePresence);
		} else {
			options.add(addPresence);
		}

		// Any presence update triggers a fresh lookup for this person, not only updates about
		// them. The error dialog is skipped while the activity is finishing, so it is not shown on
		// a closing screen.
		mObserver = new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				final BsMessage message = (BsMessage) data;
				MmxLog.d("GroupPersonDetails.onCreate: new Observer() update: [" + observable + "] [" + data + "]");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						int resId = resByUserId(currentPerson.getUserId());
						if (resId > 0) {
							presenceState.setVisibility(View.VISIBLE);
							presenceState.setImageResource(resId);
							presenceState.refreshDrawableState();
						} else {
							presenceState.setVisibility(View.GONE);
						}
						if (message.getMessageType() == BsMessage.MessageType.ERROR && !isFinishing()) {
							showDialog(PRESENCE_ERROR);
						}
					}
				});
			}
		};
		BroadsoftManager.getManager().addPresenceObserver(mObserver);
	}

	@Override
	protected String getTableName() {
		return "enterprise_table";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mObserver != null) {
			BroadsoftManager.getManager().removePresenceObserver(mObserver);
		}
	}

	// Picks the presence icon for the user; 0 when none applies.
	private int resByUserId(String userId) {

		// No row, or column 12 not equal to 1, gives 0. The same column-12 flag selects
		// RemovePresence in onPrepareOptionsMenu. Otherwise the icon starts as unknown. dnd set to
		// 1 wins, then offhook 1 gives off-hook and offhook 0 gives on-hook. For example, dnd 0
		// with offhook 2 keeps the unknown icon.
		MmxLog.d("GroupPersonDetails: resByUserId: [" + userId + "]");
		int resId = 0;
		Directory dir = null;
		Cursor cursor = null;
		try {
			// A fresh Directory is opened for each lookup, and the finally block closes it and the
			// cursor even if the query throws.
			dir = new Directory(this, "enterprise_table");
			dir.open();
			cursor = dir.cursorByUserId(userId);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				if (cursor.getInt(12) == 1) {
					resId = R.drawable.ic_person_unknown;
					int indexDnd = cursor.getColumnIndex("dnd");
					if (cursor.getInt(indexDnd) == 1) {
						resId = R.drawable.ic_person_dnd;
					} else {
						int indexOffHook = cursor.getColumnIndex("offhook");
						int offHook = cursor.getInt(indexOffHook);
						if (offHook == 1) {
							resId = R.drawable.ic_person_offhook;
						} else if (offHook == 0) {
							resId = R.drawable.ic_person_onhook;
						}
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (dir != null) {
				dir.close();
			}
		}
		return resId;
	}

	private void removePresenceUser(String userId) {
		// The icon is hidden at once, without waiting for the reply sent to mObserver.
		BroadsoftManager.getManager().stopMonitoringPresence(ApplicationContext.get(), userId, mObserver);
		presenceState.setVisibility(View.GONE);
	}

	private void addPresenceUser(String userId) {
		// The unknown icon is shown until the observer's next update recomputes it from the table.
		BroadsoftManager.getManager().startMonitoringPresence(ApplicationContext.get(), userId, mObserver);
		presenceState.setVisibility(View.VISIBLE);
		presenceState.setImageResource(R.drawable.ic_person_unknown);
		presenceState.refreshDrawableState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Directory dir = null;
		Cursor cursor = null;
		try {
			dir = new Directory(this, "enterprise_table");
			dir.open();
			cursor = dir.cursorByUserId(currentPerson.getUserId());
			cursor.moveToFirst();
			// The group is removed first so that it holds exactly one presence item. Ids 7 and 8
			// are the ones onOptionsItemSelected maps to adding and removing presence.
			if (!cursor.isAfterLast() && cursor.getInt(12) == 1) {
				menu.removeGroup(PRESENCE_MENU);
				menu.add(PRESENCE_MENU, 8, 1, getString(R.string.RemovePresence));
			} else {
				menu.removeGroup(PRESENCE_MENU);
				menu.add(PRESENCE_MENU, 7, 1, getString(R.string.AddPresence));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (dir != null) {
				dir.close();
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		// TO_CONTACTS_MENU is inherited and handled by the superclass through the default branch
		// below.
		menu.add(0, TO_CONTACTS_MENU, 0, getString(R.string.to_contacts));
		if (ConfigInterface.getInstance().getGeneralMainMode()) {
			menu.add(0, TO_PERSONAL_MENU, 0, getString(R.string.to_personal));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res = true;
		switch (item.getItemId()) {
			case TO_PERSONAL_MENU:
				toPersonalDirectory();
				break;
			case 7:
				addPresenceUser(currentPerson.getUserId());
				break;
			case 8:
				removePresenceUser(currentPerson.getUserId());
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}
}
