/*
 * Lists the rows of a directory table in a cursor-backed list, filtered by the text in the search
 * field and queried again whenever the presence observer fires or the screen resumes. A tap loads
 * the person behind the row. That person is returned to the caller when the launching intent asks
 * for a result, and otherwise opens a details screen. A long press on an enterprise row shows an
 * options dialog whose last entry switches between starting and stopping presence monitoring. The
 * Directory helper opened in onCreate and the adapter's current cursor stay open until onDestroy
 * closes them.
 */
package org.lansavel.menu;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.broadsoft.content.PresenceViewBinder;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.DeviceDetector;
import org.lansavel.util.MmxLog;
import org.lansavel.util.StringUtils;
import org.ixmera.gen_i.R;

public class GroupDirectory extends PersonBaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TextWatcher {

	public static final String EXTRA_PERSON = "EXTRA_PERSON";
	public static final String EXTRA_GET_RESULT = "org.lansavel.EXTRA_GET_RESULT";
	protected EditText searchEditText;
	protected ListView lv;
	private String pattern;
	protected SimpleCursorAdapter directoryAdapter;
	private Directory mDataHelper;
	protected DialogOption details;
	private DialogOption toPersonal;
	private Observer mObserver;
	private Observer mStartStopObserver;
	private DialogOption removePresence;
	private DialogOption addPresence;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each entry of from is bound to the view id at the same position in to. The hidden
		// IdTextView therefore holds the row id that setCurrentPerson parses, and the picture view
		// receives the monitoring column through PresenceViewBinder.
		String[] from =
				{"name", "_id", "monitoring"};
		int[] to =
				{R.id.NameTextView, R.id.IdTextView, R.id.PictureView};
		// If opening the table fails, the adapter starts with a null cursor and the list stays
		// empty.
		Cursor c = null;
		try {
			// The table comes from getTableName(), so a subclass that overrides it lists a
			// different table through this same code.
			mDataHelper = new Directory(ApplicationContext.get(), getTableName());
			mDataHelper.open();
			c = mDataHelper.selectAll(from);
		} catch (Exception e) {
			e.printStackTrace();
			if (mDataHelper != null) {
				mDataHelper.close();
			}
			mDataHelper = null;
		}
		directoryAdapter = new SimpleCursorAdapter(this, R.layout.row, c, from, to);
		directoryAdapter.setViewBinder(new PresenceViewBinder());

		// List order is dialog order. toContacts ends up last, and onItemLongClick later inspects
		// and may replace the last slot with a presence toggle.
		options = new Vector<DialogOption>();
		details = new DialogOption(getString(R.string.details)) {

			@Override
			public void onClick() {
				showDetails(currentPerson);
			}
		};
		options.add(details);
		options.add(call);
		// The SMS option is left out on one detected device type.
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

		// This must run after the adapter exists, because selectView attaches it to the list.
		selectView();
		mObserver = new Observer() {

			@Override
			public void update(Observable observable, Object data) {

				MmxLog.d("GroupDirectory.onCreate Observer(): update: [" + observable + "] [" + data + "]");
				// The update is posted to the UI thread because the adapter's cursor and list
				// views may only be changed there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adjustCursorbyPattern();
					}
				});
			}
		};
		// This observer is registered only for each start or stop monitoring request. It shows the
		// presence error dialog for ERROR messages and ignores every other message type.
		mStartStopObserver = new Observer() {

			public void update(Observable o, Object arg) {

				MmxLog.d("GroupDirectory: onItemLongClick: update1: " + arg);
				final BsMessage message = (BsMessage) arg;
				runOnUiThread(new Runnable() {

					public void run() {

						if (message.getMessageType() == BsMessage.MessageType.ERROR) {
							showDialog(PRESENCE_ERROR);
						}
					}
				});
			}
		};
		// Only mObserver is registered here, and onDestroy removes it again.
		BroadsoftManager.getManager().addPresenceObserver(mObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mObserver != null) {
			BroadsoftManager.getManager().removePresenceObserver(mObserver);
		}
		// changeCursor closes each replaced cursor, so only the adapter's latest cursor is still
		// open here.
		Cursor c = directoryAdapter.getCursor();
		if (c != null) {
			c.close();
		}
		if (mDataHelper != null) {
			mDataHelper.close();
		}
	}

	protected void selectView() {

		directoryAdapter.notifyDataSetChanged();
		setContentView(R.layout.group_directory);
		lv = (ListView) findViewById(R.id.CallLogListView);
		lv.setAdapter(directoryAdapter);
		searchEditText = (EditText) findViewById(R.id.SearchEditText);
		searchEditText.addTextChangedListener(this);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustCursorbyPattern();
	}

	/**
	 * The row id is parsed from the hidden IdTextView and then loaded through mDataHelper. Only an
	 * exact GroupDirectory, not a subclass, passes non-empty number and mobile values through
	 * StringUtils.ensurePrefix with "0". Values starting with '+' and empty values are left as
	 * they are.
	 */
	protected void setCurrentPerson(View v) {
		TextView idTextView = (TextView) v.findViewById(R.id.IdTextView);
		int rowId = Integer.parseInt(idTextView.getText().toString());
		currentPerson = mDataHelper.select(rowId);
		MmxLog.d("GroupDirectory: setCurrentPerson[" + rowId + "]: " + currentPerson);
		if (this.getClass() == GroupDirectory.class) {
			String number = currentPerson.getNumber();
			String mobile = currentPerson.getMobile();
			if (number.length() > 0) {
				if (number.charAt(0) != '+') {
					currentPerson.setNumber(StringUtils.ensurePrefix(number, "0"));
				}
			}
			if (mobile.length() > 0) {
				if (mobile.charAt(0) != '+') {
					currentPerson.setMobile(StringUtils.ensurePrefix(mobile, "0"));
				}
			}
		}
	}

	/**
	 * showDetails opens this class, so a subclass can send its rows to another details screen.
	 */
	protected Class getForwardClass() {
		return GroupPersonDetails.class;
	}

	protected void showDetails(Person p) {
		Intent intent = new Intent(this, getForwardClass());
		intent.putExtra(EXTRA_PERSON, p);
		startActivity(intent);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		setCurrentPerson(v);
		// EXTRA_GET_RESULT defaults to false, so a plain launch opens details instead of returning
		// the person.
		if (getIntent().getBooleanExtra(EXTRA_GET_RESULT, false)) {
			Intent res = new Intent();
			res.putExtra(EXTRA_PERSON, currentPerson);
			setResult(RESULT_OK, res);
			finish();
		} else {
			showDetails(currentPerson);
		}
	}

	/**
	 * In pick-for-result mode nothing happens, but true is still returned, which consumes the long
	 * press.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		DialogOption dialog;
		boolean res = true;
		if (!getIntent().getBooleanExtra(EXTRA_GET_RESULT, false)) {
			setCurrentPerson(v);
			// A presence value of 1 offers RemovePresence, and any other value offers AddPresence.
			// If the last option is the opposite toggle it is replaced, if it already has the same
			// label it is kept, and otherwise the toggle is appended. For example, with options
			// ending in toContacts, a long press on an unmonitored person appends AddPresence. A
			// later long press on a monitored person swaps AddPresence for RemovePresence. A kept
			// older toggle still works, because onClick reads currentPerson when clicked.
			if (getTableName() == "enterprise_table") {
				if (currentPerson.getPresence() == 1) {
					removePresence = new DialogOption(getString(R.string.RemovePresence)) {

						@Override
						public void onClick() {
							BroadsoftManager.getManager().stopMonitoringPresence(ApplicationContext.get(), currentPerson.getUserId(), mStartStopObserver);
							adjustCursorbyPattern();
						}
					};
					dialog = options.get(options.size() - 1);
					if (!dialog.getLabel().equals(getString(R.string.RemovePresence))) {
						if (dialog.getLabel().equals(getString(R.string.AddPresence))) {
							options.remove(options.size() - 1);
							options.add(removePresence);
						} else {
							options.add(removePresence);
						}
					}
					showDialog(CONTACT_OPTIONS_REMOVE_PRESENCE);
				} else {
					addPresence = new DialogOption(getString(R.string.AddPresence)) {

						@Override
						public void onClick() {
							BroadsoftManager.getManager().startMonitoringPresence(ApplicationContext.get(), currentPerson.getUserId(), mStartStopObserver);
							adjustCursorbyPattern();
						}
					};
					dialog = options.get(options.size() - 1);
					if (!dialog.getLabel().equals(getString(R.string.AddPresence))) {
						if (dialog.getLabel().equals(getString(R.string.RemovePresence))) {
							options.remove(options.size() - 1);
							options.add(addPresence);
						} else {
							options.add(addPresence);
						}
					}
					showDialog(CONTACT_OPTIONS_ADD_PRESENCE);
				}
			} else {
				// Rows from other tables use the base class's long-click handling.
				res = super.onLongClick(v);
			}
		}
		return res;
	}

	@Override
	protected String getTableName() {
		return "enterprise_table";
	}

	/**
	 * With no helper, because opening failed in onCreate, the list is never requeried. pattern is
	 * null until the first text change. selectAll() is called after setNameSelection so the new
	 * cursor applies the current filter.
	 */
	private void adjustCursorbyPattern() {
		if (mDataHelper == null) {
			return;
		}
		mDataHelper.setNameSelection(pattern);
		directoryAdapter.changeCursor(mDataHelper.selectAll());
		directoryAdapter.notifyDataSetChanged();
	}

	@Override
	public void afterTextChanged(Editable s) {

		// The text is read from the field instead of s. Comparing it with the stored pattern skips
		// a query when the text is unchanged. Because pattern starts as null, the first change,
		// even to empty text, still runs a query.
		String lPattern = searchEditText.getText().toString();
		MmxLog.d("GroupDirectory: afterTextChanged: [" + lPattern + "] [" + pattern + "]");
		if (!lPattern.equals(pattern)) {
			pattern = lPattern;
			adjustCursorbyPattern();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Id 11 is the synchronize item that onOptionsItemSelected matches.
		menu.add(0, 11, 0, R.string.synchronize);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res = true;
		switch (item.getItemId()) {
			case 11:
				// Outside main mode, dialog 2055 is shown instead of synchronizing. Otherwise the
				// splash screen starts and the directories are fetched with the stored
				// call-control credentials. Integer.parseInt throws NumberFormatException if the
				// stored port is not numeric.
				if (!ConfigInterface.getInstance().getGeneralMainMode()) {
					showDialog(2055);
				} else {
					start(ConnectionSplash.class);
					ConfigInterface config = ConfigInterface.getInstance();
					BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(), config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));
					BroadsoftManager.getManager().getPbx(ApplicationContext.get(), broadsoftConfiguration, PbxGetListener.PbxService.DIRECTORIES_ONLY, this);
				}
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}
}
