/*
 * Builds the roster screen in code: a top panel with the user's own avatar, presence icon and
 * status, above an expandable contacts list that shows a message when empty. getContentView builds
 * the view once and registers the service callback; the callback methods refresh the own panel,
 * and onDestroy removes both observers. Taps on the panel, menu items and contacts open dialogs,
 * chat intents or context menus that call into the data source. The shared notifyUserOnError field
 * sets the title of the next error dialog: each action sets it, and a connection mode other than
 * reconnecting or offline clears it, which silences errors.
 */
package org.lansavel.Chat.UIClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import org.lansavel.Chat.XMPP.ChatUtils;
import org.lansavel.Chat.XMPP.Contact;
import org.lansavel.Chat.XMPP.IXMPPServiceCallback;
import org.lansavel.Chat.XMPP.IXMPPSettingsDelegate;
import org.lansavel.Chat.XMPP.Roster;
import org.lansavel.Chat.XMPP.XMPPConnectionMode;
import org.lansavel.Chat.XMPP.XMPPDataSource;
import org.lansavel.Chat.XMPP.XMPPPresenceMode;
import org.lansavel.Chat.XMPP.XMPPSettings;
import org.lansavel.chatty.R;

/**
 * Acts as the options-menu handler for the activity; the constructor registers it with the
 * provider.
 */
public class ContactsViewController implements IActivityProvider.OptionMenuCreator {
	private IActivityProvider activityProvider;
	public XMPPDataSource dataSource;
	private View contentView;
	private Context context;
	private ContactsViewAdapter adapter;
	private ExpandableListView contactsList;
	private TextView emptyMessage;
	private ImageView ownAvatar;
	private ImageView ownPresence;
	private TextView ownStatus;
	private EditText ownEditableStatus;
	/**
	 * Last mode pushed by the service or read in onResume; null until then, which
	 * updateOwnPresence treats like a mode that is neither reconnecting nor online.
	 */
	private XMPPConnectionMode connectionMode;
    private XMPPPresenceMode ownPresenceMode;
    private SetMyPictureDialog setMyPictureDialog;
    private AddFriendDialog addFriendDialog;
    /**
     * Built on first use and reused for every later show.
     */
    private AlertDialog presenceDialog = null;
    public IXMPPSettingsDelegate settingsDelegate;
	/**
	 * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final static int MENU_MY_PRESENCE = 104;
	private final static int MENU_ADD_FRIEND = 105;
	private final static int MENU_SEARCH = 106;
	private final static int MENU_MY_PICTURE = 107;
	// Android view IDs
	private final static int VIEW_ID = 1000;
	/**
	 * Consecutive ids from the base, for example PANEL_ID is 1001 and LIST_ID is 1007.
	 */
	private final static int PANEL_ID = VIEW_ID + 1;
	private final static int OWN_AVATAR_ID = VIEW_ID + 2;
	private final static int OWN_PRESENCE_ID = VIEW_ID + 3;
	private final static int OWN_STATUS_ID = VIEW_ID + 4;
	private final static int OWN_EDITABLE_STATUS_ID = VIEW_ID + 5;
	private final static int SCROLL_ID = VIEW_ID + 6;
	private final static int LIST_ID = VIEW_ID + 7;
	private final static int EMPTY_MESSAGE_ID = VIEW_ID + 8;
	/**
	 * Registered with the data source in getContentView. Events with empty bodies change nothing
	 * on this screen.
	 */
	private IXMPPServiceCallback serviceCallback = new IXMPPServiceCallback.Stub() {

		@Override
		public void updateContact(Contact contact, boolean isMyContact)
				throws RemoteException {
		}

		@Override
		public void invalidateContacts(Roster data) throws RemoteException {
            // Redraws the icon and spinner from the stored modes; the spinner also depends on
            // dataSource.isLive().
            updateOwnPresence();
		}

		@Override
		public void updateAvatar(String bareJid) throws RemoteException {
		}

		
		@Override
		public void invalidateAvatars() throws RemoteException {
		}

		@Override
		public void update() throws RemoteException {
		}

		@Override
		public void invalidate() throws RemoteException {
		}

		@Override
		public void connectionMode(XMPPConnectionMode connectionMode) {
			updateConnectionMode(connectionMode);
		}

		@Override
		public void ownStatusUpdate(String status) throws RemoteException {
			updateOwnStatus(status);
		}

		@Override
		public void ownPresenceUpdate(XMPPPresenceMode presenceMode)
				throws RemoteException {
            updateOwnPresence(presenceMode);
		}

		@Override
		public void ownAvatarUpdate() throws RemoteException {
			updateOwnAvatar();
		}

		@Override
		public void receivedError(String errorMessage) throws RemoteException {
			ContactsViewController.this.receivedError(errorMessage);
		}

		@Override
		public void changedSettings(XMPPSettings newSettings)
				throws RemoteException {
			// A null settings object resets the title to the plain form and clears the status
			// text.
			setActivityTitle(newSettings == null ? null : newSettings.getBareJid());
			updateOwnStatus(newSettings != null ? newSettings.xmppStatus : null);
			updateOwnPresence();
			updateOwnAvatar();
		}
	};
	/**
	 * Re-expands every group whenever the adapter reports a change, so groups are never left
	 * collapsed after a refresh.
	 */
	private DataSetObserver buddyListObserver = new DataSetObserver() {

		public void redraw() {
			expandGroups();
		}

		@Override
		public void onChanged() {
			Log.d("XMPP", "ContactsViewController.buddyListObserver.onChanged");
			redraw();
		}

		@Override
		public void onInvalidated() {
			Log.d("XMPP", "ContactsViewController.buddyListObserver.onInvalidated");
			redraw();
		}
	};
	/**
	 * A contact with a pending invite opens the context menu, which offers accept and reject,
	 * instead of a chat. Returning true consumes the click.
	 */
	private OnChildClickListener onContactClick = new OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View view,
				int section, int row, long arg4) {
			Contact other = (Contact)adapter.getChild(section,row);
			if (!other.receivedInvite) {
    			Intent chatIntent = createChatIntent(other);
    			context.startActivity(chatIntent);
			} else {
			    activityProvider.openContextMenu(view);
			}
			return true;
		}
	};
    /**
     * The contact field is set when the menu is built and read later by the item listeners, so it
     * always refers to the last long-pressed row.
     */
    private OnCreateContextMenuListener onContactsLongClick = new OnCreateContextMenuListener() {
		private Contact contact;
		private OnMenuItemClickListener onContactMenuRemove = new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
	            if (contact != null) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                builder.setMessage(context.getString(R.string.buddy_context_remove_verification,contact.displayName))
	                       .setCancelable(true)
	                       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                               // Set before the request, so an error the service reports back
	                               // through receivedError gets this title.
	                               notifyUserOnError = "Cannot remove buddy";
	                               dataSource.removeBuddy(contact.bareJid);
	                           }
	                       })
	                       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                                dialog.cancel();
	                           }
	                       });
	                activityProvider.ownDialog(builder.show());
	            }
	            return true;
			}
		};
		private OnMenuItemClickListener onContactMenuAccept = new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
	            if (contact != null) {
	                notifyUserOnError = "Cannot accept invitation";
					dataSource.acceptBuddyRequest(contact.bareJid);
	            }
	            return true;
			}
		};
		private OnMenuItemClickListener onContactMenuReject = new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
	            if (contact != null) {
	                notifyUserOnError = "Cannot reject invitation";
					dataSource.rejectBuddyRequest(contact.bareJid);
	            }
	            return true;
			}
		};
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)menuInfo;
			long pos = info.packedPosition;
			// Only child rows get items; a long press on a group header leaves the menu empty.
			if (ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				int section = ExpandableListView.getPackedPositionGroup(pos);
				int row = ExpandableListView.getPackedPositionChild(pos);
				contact = (Contact)adapter.getChild(section,row);
				menu.setHeaderTitle(contact.displayName);
				// An invited contact gets accept, reject and chat. Any other contact gets chat and
				// remove.
				if (contact.receivedInvite) {
					menu.add(R.string.buddy_context_menu_accept_invitation)
					    .setOnMenuItemClickListener(onContactMenuAccept);
					menu.add(R.string.buddy_context_menu_reject_invitation)
					    .setOnMenuItemClickListener(onContactMenuReject);
				}
				menu.add(R.string.buddy_context_menu_chat)
				    .setIntent(createChatIntent(contact).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				if (!contact.receivedInvite) {
					menu.add(R.string.buddy_context_remove)
						.setOnMenuItemClickListener(onContactMenuRemove);
				}
			}
		}
	};
	private String notifyUserOnError = "Cannot connect to server";
	UICapture uiCapture = new UICapture();

	/**
	 * requestWindowFeature runs here because Android accepts window features only before the
	 * activity's content is set.
	 */
	public ContactsViewController(XMPPDataSource dataSource,
			IActivityProvider activityProvider) {
		this.dataSource = dataSource;
		this.activityProvider = activityProvider;
		this.context = activityProvider.getContext();
		activityProvider.register(this);
        activityProvider.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	public View getContentView() {
		// The view is built lazily once. The callback is registered only with that first build,
		// and onDestroy uses the same non-null test to unregister it.
		if (contentView == null) {
			contentView = createBuddyList();
			dataSource.registerObserver(serviceCallback);
		}
		return contentView;
	}

	/**
	 * Uses the title form that includes the JID when one is known.
	 */
	private void setActivityTitle(String ownJid) {
		String title = ownJid == null ?
				  context.getString(R.string.main_activity_title)
				: context.getString(R.string.main_activity_title_with_jid, ownJid);
	    activityProvider.setTitle(title);
	}

	/**
	 * Pulls the current mode, status and avatar from the data source, so the panel is correct even
	 * without a recent callback.
	 */
	public void onResume() {
        updateConnectionMode(dataSource.getConnectionMode());
		updateOwnStatus(dataSource.getMyStatus());
		updateOwnAvatar();
    }

	public void onDestroy() {
		// Each guard mirrors the lazy creation: the adapter and callback exist only after
		// getContentView ran.
		if (contentView != null) dataSource.unregisterObserver(serviceCallback);
		if (adapter != null) adapter.unregisterDataSetObserver(buddyListObserver);
	}

	private View createBuddyList() {
		// The adapter is only created here, so it stays null until getContentView is called.
		adapter = new ContactsViewAdapter(dataSource);
		LinearLayout view = new LinearLayout(context);
		view.setId(VIEW_ID);
		view.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				                                                       ViewGroup.LayoutParams.FILL_PARENT);
		view.setLayoutParams(viewParams);
		// Taps and focus changes on the root end status editing through UICapture.
		setUiCapture(view);

		view.addView(createOwnPresencePanel());

		contactsList = new ExpandableListView(context);
		contactsList.setId(LIST_ID);
		contactsList.setDrawingCacheEnabled(false);
		adapter.registerDataSetObserver(buddyListObserver);
		contactsList.setAdapter(adapter);
		contactsList.setOnChildClickListener(onContactClick);
		contactsList.setLongClickable(true);
		contactsList.setOnCreateContextMenuListener(onContactsLongClick);
		setUiCapture(contactsList);
		view.addView(contactsList,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				                                             ViewGroup.LayoutParams.FILL_PARENT));

		emptyMessage = new TextView(context);
		emptyMessage.setId(EMPTY_MESSAGE_ID);
		emptyMessage.setGravity(Gravity.CENTER);
		emptyMessage.setText(R.string.contacts_view_empty_message);
		view.addView(emptyMessage,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                             ViewGroup.LayoutParams.FILL_PARENT));
		// The list hides itself and shows this message while the adapter has no items.
		contactsList.setEmptyView(emptyMessage);

		return view;
	}

	private View createOwnPresencePanel() {
		LinearLayout panel = new LinearLayout(context);
		panel.setId(PANEL_ID);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.setBackgroundColor(Color.parseColor("#21517C"));
		float density = context.getResources().getDisplayMetrics().density;
		// The icon edge is 43dp minus 2 px; with density 2.0 that is round(86) - 2 = 84, and the
		// panel is 88 px high, fitting the avatar plus its 2 px top and bottom margins.
		int pPixels = Math.round(43.0f * density) - 2;
		ViewGroup.LayoutParams panelParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,pPixels + 4);
		panel.setLayoutParams(panelParams);
		ownAvatar = new ImageView(context);
		ownAvatar.setId(OWN_AVATAR_ID);
		LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(pPixels,pPixels);
		avatarParams.setMargins(2, 2, 2, 2);
		panel.addView(ownAvatar,avatarParams);
		attachPresenceDialog(ownAvatar);
		ownPresence = new ImageView(context);
		ownPresence.setId(OWN_PRESENCE_ID);
		ownPresence.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The presence icon column is 16 raw pixels wide, not scaled by density.
		LinearLayout.LayoutParams presenceParams = new LinearLayout.LayoutParams(16,ViewGroup.LayoutParams.FILL_PARENT);
		presenceParams.setMargins(0, 2, 0, 2);
		panel.addView(ownPresence, presenceParams);
		attachPresenceDialog(ownPresence);

		ownStatus = new TextView(context);
	    prepareStatusField(ownStatus,OWN_STATUS_ID);
		ownStatus.setPadding(10, 0, 0, 3);
		ownStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startStatusEditing();
			}
		});
		panel.addView(ownStatus,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,pPixels));

		ownEditableStatus = new EditText(context);
	    prepareStatusField(ownEditableStatus,OWN_EDITABLE_STATUS_ID);
	    ownEditableStatus.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The editor reports IME_NULL when the enter key is pressed. Only that commits the
				// status; other actions return false so default handling runs.
				if (actionId == EditorInfo.IME_NULL) {
					finishStatusEditing();
					handled = true;
				}
				return handled;
			}
		});
	    // Starts hidden; this visibility is the editing flag that isEditingStatus reads.
	    ownEditableStatus.setVisibility(View.GONE);
		panel.addView(ownEditableStatus,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,pPixels));

		return panel;
	}
	
	private void attachPresenceDialog(ImageView view) {
		view.setFocusable(true);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commits any status being edited before the presence dialog opens.
				finishStatusEditing();
				showPresenceDialog();
			}
		});
	}
	
	private void prepareStatusField(TextView field,int id) {
		field.setId(id);
		field.setGravity(Gravity.CENTER_VERTICAL);
		field.setHint(R.string.contacts_view_own_status_hint);
		field.setTextSize(13.0f);
		field.setFocusable(true);
	}
	
	/**
	 * Does nothing unless the editor is visible, so UICapture can call it on every touch. Hides
	 * the keyboard, swaps the views back and sends the typed text to the data source; ownStatus
	 * keeps its old text until updateOwnStatus is called.
	 */
	private void finishStatusEditing() {
		if (isEditingStatus()) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(ownEditableStatus.getWindowToken(), 0);
			ownEditableStatus.clearFocus();
			ownEditableStatus.setVisibility(View.GONE);
			ownStatus.setVisibility(View.VISIBLE);
			dataSource.setMyStatus(ownEditableStatus.getText().toString());
		}
	}

	/**
	 * Copies the shown status into the editor, then focuses it and raises the soft keyboard.
	 */
	private void startStatusEditing() {
		ownStatus.setVisibility(View.GONE);
		ownEditableStatus.setText(ownStatus.getText());
		ownEditableStatus.setVisibility(View.VISIBLE);
		ownEditableStatus.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(ownEditableStatus, 0);
	}
	
	private boolean isEditingStatus() {
		return ownEditableStatus.getVisibility() != View.GONE;
	}
	
	/**
	 * Expands each group from 0 to getGroupCount() - 1.
	 */
	private void expandGroups() {
		int n = adapter.getGroupCount();
		for (int i=0; i<n; i++) contactsList.expandGroup(i);
	}

	private Intent createChatIntent(Contact other) {
		return ChatActivity.createChatIntent(dataSource.getMyJid(), other);
	}

	/**
	 * The error title is set before changeSettings, so a failure is reported as a connection
	 * failure with the new settings.
	 */
	public void userChangedSettings(final XMPPSettings xmppSettings) {
		new ChatUtils.Runner<XMPPSettings>() {
			@Override
			public void execute(XMPPSettings xmppSettings) {
                notifyUserOnError = "Cannot connect with new settings";
				dataSource.changeSettings(xmppSettings);
			}
		}.execute(xmppSettings);
	}

	/**
	 * A dialog appears only while notifyUserOnError is non-null, but the spinner is always
	 * stopped.
	 */
	protected void receivedError(String errorMessage) {
		if (notifyUserOnError != null) {
			activityProvider.ownDialog(new AlertDialog.Builder(context)
			    .setMessage(errorMessage)
			    .setTitle(notifyUserOnError)
			    .setNegativeButton(android.R.string.ok, null).show());
		}
		activityProvider.setProgressBarIndeterminateVisibility(false);
	}

	private void updateOwnAvatar() {
		String jid = dataSource.getMyJid();
		Drawable avatar = dataSource.getAvatar(jid);
		ownAvatar.setImageDrawable(avatar);
	}
	
	/**
	 * Any mode other than reconnecting or offline, for example online, sets the error title to
	 * null, so later errors show no dialog until an action sets a title again. It then redraws
	 * with the presence read from the data source.
	 */
	private void updateConnectionMode(XMPPConnectionMode connectionMode) {
		if (connectionMode != XMPPConnectionMode.reconnecting
			&& connectionMode != XMPPConnectionMode.offline) {
			notifyUserOnError = null;
		}
		this.connectionMode = connectionMode;
		updateOwnPresence(dataSource.getMyPresence());
	}
	
	private void updateOwnPresence(XMPPPresenceMode presenceMode) {
	    // presenceMode must not be null, since name() is called on it for the log line.
	    Log.w("XMPP",String.format("ContactsViewController.updateOwnPresence: presenceMode=%s, caller=%s",presenceMode.name(),ChatUtils.getCaller()));
		ownPresenceMode = presenceMode;
		updateOwnPresence();
	}
	
	private void updateOwnPresence() {
		int iconId;
		// Reconnecting and any mode other than online show the offline icon. Online shows the icon
		// for the own presence mode, and an id of 0 clears the image.
		if (connectionMode == XMPPConnectionMode.reconnecting) {
			iconId = R.drawable.presence_offline;
			ownPresence.setImageDrawable(context.getResources().getDrawable(iconId));
		} else {
			if (connectionMode == XMPPConnectionMode.online)
			    iconId = ContactCell.getPresenceIconId(ownPresenceMode);
			else
				iconId = R.drawable.presence_offline;
			
			ownPresence.setImageDrawable(iconId != 0 ? context.getResources().getDrawable(iconId) : null);
		}
		// The spinner shows when the mode is not offline and the data source is not live, for
		// example while reconnecting.
		activityProvider.setProgressBarIndeterminateVisibility(connectionMode != XMPPConnectionMode.offline && !dataSource.isLive());
	}
	
	private void updateOwnStatus(String status) {
        ownStatus.setText(status);
    }

	private void showPresenceDialog() {
		if (presenceDialog == null) {
			// Item positions map to modes in the switch below: 0 is available, 1 is dnd, 2 is
			// offline.
			final CharSequence[] items = {"available","busy","offline"};
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Choose presence mode");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				// Kept between clicks, but each of the three positions sets it before use.
				private XMPPPresenceMode mode = null;
			    public void onClick(DialogInterface dialog, int item) {
			    	switch (item) {
					    case 0: mode = XMPPPresenceMode.available; break;
					    case 1: mode = XMPPPresenceMode.dnd; break;
					    case 2: mode = XMPPPresenceMode.offline; break;
			    	}
			    	if (mode != null) {
			    		// setMyPresence runs on a new thread, off the UI thread; the error title
			    		// is set on that thread as well.
			    		new Thread(new Runnable() {
							@Override
							public void run() {
					    	    notifyUserOnError = "Cannot change presence";
					    	    dataSource.setMyPresence(mode);
							}
			    		}).start();
			    	}
			    }
			});
			presenceDialog = builder.create();
			activityProvider.ownDialog(presenceDialog);
		}
		presenceDialog.show();
	}

	/**
	 * The dialog is created once and handed to the provider; the error title is set after each
	 * show.
	 */
	private void showAddFriendDialog() {
		if (addFriendDialog == null) {
			addFriendDialog = new AddFriendDialog(context,dataSource);
			activityProvider.ownDialog(addFriendDialog.getDialog());
		}
		addFriendDialog.show();
		notifyUserOnError = "Cannot invite buddy";
	}
    
	private void showSetMyPictureDialog() {
	    if (setMyPictureDialog == null) {
	        setMyPictureDialog = new SetMyPictureDialog(activityProvider,dataSource);
	        activityProvider.ownDialog(setMyPictureDialog.getDialog());
	    }
	    setMyPictureDialog.show();
	}

	/**
	 * Ends status editing on any click, touch, focus change or group click on the views it is
	 * attached to. The touch and group-click handlers return false, so normal handling still runs.
	 */
	private class UICapture implements View.OnClickListener, 
	                                   View.OnTouchListener,
	                                   View.OnFocusChangeListener,
	                                   ExpandableListView.OnGroupClickListener {

		@Override
		public void onClick(View view) {
			finishStatusEditing();
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			finishStatusEditing();
			return false;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			finishStatusEditing();
		}

		@Override
		public boolean onGroupClick(ExpandableListView parent, View view,
				int groupPosition, long id) {
			finishStatusEditing();
			return false;
		}
	}

	/**
	 * An ExpandableListView gets a group-click listener instead, because Android's AdapterView
	 * throws if setOnClickListener is called on it.
	 */
	private void setUiCapture(View view) {
		if (view instanceof ExpandableListView) {
			ExpandableListView expandableListView = (ExpandableListView)view;
			expandableListView.setOnGroupClickListener(uiCapture);
		} else {
			view.setOnClickListener(uiCapture);
		}
		view.setOnFocusChangeListener(uiCapture);
		view.setOnTouchListener(uiCapture);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All items share group 0 and order 0, so they appear in the order they are added.
		menu.add(0,MENU_MY_PRESENCE, 0, R.string.contact_view_menu_my_presence)
		    .setIcon(R.drawable.mypres);
		menu.add(0,MENU_MY_PICTURE, 0, R.string.contacts_view_menu_my_picture)
		    .setIcon(R.drawable.mypic);
		menu.add(0,MENU_SEARCH, 0, R.string.contacts_view_menu_search)
		    .setIcon(android.R.drawable.ic_menu_search);
		menu.add(0,MENU_ADD_FRIEND, 0, R.string.contacts_view_menu_add_friend)
            .setIcon(android.R.drawable.ic_menu_add);
		return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown ids return false so the activity can handle them itself.
		boolean handled = true;
		switch (item.getItemId()) {
		    case MENU_MY_PRESENCE: {
		    	finishStatusEditing();
				showPresenceDialog();
				break;
		    }
		    case MENU_ADD_FRIEND: {
				finishStatusEditing();
				showAddFriendDialog();
				break;
		    }
		    case MENU_SEARCH: {
		    	activityProvider.onSearchRequested();
		    	break;
		    }
		    case MENU_MY_PICTURE: {
				showSetMyPictureDialog();
		    	break;
		    }
		    default: handled = false;
		}
		return handled;
	}
}
