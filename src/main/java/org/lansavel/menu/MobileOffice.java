/*
 * Runs the business-mode home screen. It shows whether business mode is on, opens the PBX settings
 * and directory screens, and drives syncs with the PBX server through the shared BroadsoftManager,
 * passing itself as the listener so results come back through update. onCreate decides whether to
 * sync or reuse cached results, and onStart finishes a first activation once.
 * isSynchGroupDirectory is shared by sync, the click guard and update: when a sync includes the
 * directory lists, directory clicks are blocked while the manager runs, and a successful result
 * stamps the directory sync time. Settings changes come back through onActivityResult and are
 * pushed to the server as modify requests.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

import org.lansavel.broadsoft.PBXParserErrCode;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.broadsoft.bean.ModifyRequest;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.manager.client.PbxGetListener.PbxService;
import org.lansavel.customer.CustomerFirstTimeInitializer;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.NodeStr;
import org.lansavel.db.StorageHandler;
import org.lansavel.menu.adapter.RemoteLicenseAdapter;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.lansavel.util.Utils;
import org.ixmera.gen_i.R;

public class MobileOffice extends UIStatus
{
	/**
	 * Menu item ids. MENU_ACOUNT is also the request code for the Account screen, whose result can
	 * trigger a sync.
	 */
	private static final int MENU_ACOUNT = 4;
	private static final int MENU_HELP = 6;
	private static final int MENU_ABOUT = 7;
	private static final int MENU_CALL_VOICE_MAIL = 8;
	private static final int MENU_CHECK_FOR_UPDATES = 9;
	private static final int MENU_ADV_SETTINGS = 10;
  private static final int MENU_LOGS = 12;

	/**
	 * Dialog id for the about box. SYNC_FAILED_GET below is another dialog id, shown when a PBX
	 * result carries an error code.
	 */
	private static final int ABOUT_DIALOG = 100;

	private CallDelegator callDelegator;

	private static final int SYNC_FAILED_GET = 4;

	/**
	 * True while the latest sync requested the directory lists. processClick reads it to block the
	 * directory screens during that sync, and update reads it to record the directory sync time on
	 * success.
	 */
	private boolean isSynchGroupDirectory = true;

	/**
	 * Request code for MobileOfficeSettings. A RESULT_OK under it sends the pending update mask to
	 * the server.
	 */
	private static final int ACTIVITY_PBX_SETTING =3;

	/**
	 * Set when onCreate sees the login-sync extra. onStart consumes it so the activation steps run
	 * once for this instance.
	 */
	private boolean isFirstTime = false;

	/**
	 * Asks the server for PBX data only in business mode and otherwise does nothing. The directory
	 * lists are fetched at most about weekly: if the last directory sync was three days ago, that
	 * time plus a week is still in the future, so both directory services are dropped. A stored
	 * time of 0 means never synced and keeps them. Integer.parseInt throws NumberFormatException
	 * if the stored port is not numeric.
	 */
	private void sync()
	{
		if (config.getGeneralMainMode())
		{
			EnumSet<PbxService> geniSet = EnumSet.allOf(PbxService.class);
			isSynchGroupDirectory = true;
			if (AppState.getInstance().getDirectoriesSyncTime() > 0
				&& AppState.getInstance().getDirectoriesSyncTime()
																																																																																																						+ Utils.WEEK > System
																																																																																																						.currentTimeMillis())
			{
				// Cleared here, so results of this sync leave the directory sync time alone, and
				// directory clicks are not blocked during it.
				isSynchGroupDirectory = false;
				geniSet.remove(PbxService.PHONE_DIRECTORY_GET_LIST);
				geniSet.remove(PbxService.PERSONAL_PHONE_LIST_GET_LIST);
			}
			// Remote office is never requested here, and third-party voice mail is requested only
			// on a secure connection.
			geniSet.remove(PbxService.REMOTE_OFFICE);
			if (!BroadsoftManager.getManager().isSecure()){
				geniSet.remove(PbxService.THIRD_PARTY_VOICE_MAIL_SUPPORT);
			}

			BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(),
					config.getCallControlPwd(), config.getCallControlServer(), Integer.parseInt(config
																																					.getCallControlPort()));
			// This call is asynchronous. This activity is the listener, so the outcome arrives in
			// update.
			BroadsoftManager.getManager().getPbx(ApplicationContext.get(), broadsoftConfiguration, geniSet, this);
		}
	}

	/**
	 * Maps the mode to an index into the on/off labels and dialog choices: 0 when business mode is
	 * on, 1 when it is off.
	 */
	private int mainModeToIndex()
	{
		return config.getGeneralMainMode() ? 0 : 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_office);
		MmxLog.d("MobileOffice: onCreate");
		loginTextView = (TextView) findViewById(R.id.LoginTextView);
		lastSyncTextView = (TextView) findViewById(R.id.LastSyncTextView);
		TextView applicationModeStatusTextView = (TextView) findViewById(R.id.ApplicationModeStateTextView);
		applicationModeStatusTextView.setText(onOffItems[mainModeToIndex()]);

		setDialogOnClick(R.id.ApplicationMode, R.id.ApplicationModeStateTextView, R.string.business_mode);
		setOnClick(R.id.MOSettings, MobileOfficeSettings.class, ACTIVITY_PBX_SETTING);
		setOnClick(R.id.GroutDirectory, GroupDirectory.class);
		setOnClick(R.id.PersonalDirectory, PersonalDirectory.class);

		callDelegator = new CallDelegator(this);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Coming from a completed login sync, show the activation dialog and let onStart start MCM once.
		if (extras != null && extras.getBoolean(Login.SYNCHRONIZED))
		{
			showDialog(ACTIVATION_SUCCESSFUL_DIALOG_ID);
			isFirstTime = true;
		}
		AppState state = AppState.getInstance();
		// Syncs only when the last sync is more than ten minutes old. If the last one was 4
		// minutes ago, the cached results are shown instead, and only in business mode.
		if (state.getLastDate() < System.currentTimeMillis() - 10L * Utils.MINUTE)
		{
			sync();
		}
		else
		{
			if (config.getGeneralMainMode())
			{
				updateResultsInUi(false);
			}
		}
		updateStatus();

		new RemoteLicenseAdapter().request();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (isFirstTime)
		{
			// Cleared before the work so that a later onStart, such as returning from another
			// screen, does not repeat it.
			isFirstTime= false;
			// Runs only for the instance opened after a login sync: it notifies the server,
			// applies the auto pop-up setting, then starts MCM with the stored call-control
			// account.
			new ServerNotification("2", "1").send();
			BroadsoftManager.getManager().setMcmAutoPopUp(config.getAutoPopUp() == 1);
			BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(), config
																																																			.getCallControlPwd(), config
																																																			.getCallControlServer(),
					Integer.parseInt(config.getCallControlPort()));
			// The Handler is created here on the main thread, so it is tied to the main looper.
			BroadsoftManager.getManager().startMcm(ApplicationContext.get(), broadsoftConfiguration, new Handler());
	}
	}

	@Override
	void processClick(Class classInstance, int requestCode)
	{
		// While the manager is running, the settings screen is always blocked. The directory
		// screens are blocked only when the running sync includes the directory lists, and other
		// screens open as usual.
		if (BroadsoftManager.getManager().isExecuting() && classInstance == MobileOfficeSettings.class)
		{
			showAlertDialogMsg();
		}
		else if (isSynchGroupDirectory
			&& BroadsoftManager.getManager().isExecuting()
			&& (classInstance == GroupDirectory.class || classInstance == PersonalDirectory.class))
		{
			showAlertDialogMsg();
		}
		else if (classInstance == MobileOfficeSettings.class)
		{
			// Outside business mode the settings click does nothing. The activity is started
			// directly with ACTIVITY_PBX_SETTING, whatever requestCode was passed.
			if (config.getGeneralMainMode())
			{
				Intent intent = new Intent(this, MobileOfficeSettings.class);
				startActivityForResult(intent, ACTIVITY_PBX_SETTING);
			}
		}
		else
			super.processClick(classInstance, requestCode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_CALL_VOICE_MAIL, 0, R.string.menu_voice_mail);
		menu.add(0, MENU_ACOUNT, 0, R.string.ACCOUNT);
		menu.add(0, MENU_CHECK_FOR_UPDATES, 0, R.string.menu_updates);
		menu.add(0, MENU_HELP, 0, R.string.HELP);
		menu.add(0, MENU_ABOUT, 0, R.string.ABOUT);

		menu.add(0, MENU_ADV_SETTINGS, 0, R.string.ADVENSED_SETTING);
		// Item 11 is the manual synchronize action handled in onOptionsItemSelected.
		menu.add(0, 11, 0, R.string.synchronize);
		menu.add(0, MENU_LOGS, 0, "Read Logs");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case MENU_ACOUNT:
			Intent accountIntent = new Intent(this, Account.class);
			startActivityForResult(accountIntent, MENU_ACOUNT);
			handled = true;
			break;
		case MENU_HELP:
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.gen_i_help_page_url)));
			startActivity(viewIntent);
			handled = true;
			break;
		case MENU_ABOUT:
			showDialog(ABOUT_DIALOG);
			handled = true;
			break;
		case MENU_CALL_VOICE_MAIL:
			// Calls the first number of the global support list. With an empty list nothing
			// happens, but the item still counts as handled.
			Vector<NodeStr> numbers = ConfigInterface.getInstance().getGlobalSupportList();
			if (numbers.size() > 0)
				callDelegator.call(numbers.elementAt(0).getValue());
			handled = true;
			break;
		case MENU_CHECK_FOR_UPDATES:
			// Opens the update page in a browser: the server domain, then
			// /mobilepages/update.aspx?DLID= and the device serial.
			StringBuffer url = new StringBuffer();
			url.append(config.getServerDomain());
			url.append("/mobilepages/update.aspx?");
			url.append("DLID=");
			url.append(config.getSerial());
			viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
			startActivity(viewIntent);
			handled = true;
			break;
		case MENU_ADV_SETTINGS:
			Intent intent = new Intent(this, AdvancedSettings.class);
			startActivity(intent);
			handled = true;
			break;
			case 11:
				// Outside business mode this shows dialog 2055. Unlike sync, a manual sync always
				// includes the directory lists and so sets isSynchGroupDirectory.
				if (!config.getGeneralMainMode())
				{
					showDialog(2055);
					handled = true;
				}
				else
				{
					BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(),
							config.getCallControlPwd(), config.getCallControlServer(), Integer.parseInt(config
																																							.getCallControlPort()));
					EnumSet<PbxService> geniSet = EnumSet.allOf(PbxService.class);
					isSynchGroupDirectory = true;
					geniSet.remove(PbxService.REMOTE_OFFICE);
					if (!BroadsoftManager.getManager().isSecure()){
						geniSet.remove(PbxService.THIRD_PARTY_VOICE_MAIL_SUPPORT);
					}
					BroadsoftManager.getManager().getPbx(ApplicationContext.get(), broadsoftConfiguration, geniSet, this);
					handled = true;
				}
				break;
    case MENU_LOGS:
      Intent intentLogs = new Intent(this, LogReader.class);
      startActivity(intentLogs);
      handled = true;
      break;
		}
		return handled;
	}

	@Override
	protected void processDialog(int id, int item)
	{
		switch (id)
		{
		case R.id.ApplicationModeStateTextView:
			// Choice 0 of the on/off dialog stores mainMode "1", and choice 1 stores "0".
			String mainMode = "1";
			switch (item)
			{
			case 0:
				mainMode = "1";
				break;
			case 1:
				mainMode = "0";
				break;
			}
			StorageHandler db = null;
			try
			{
				db = StorageHandler.getInstance();
				// The config cache is refreshed before either branch below, because sync and the
				// MCM setup read getGeneralMainMode and the account values from it; without the
				// refresh, turning the mode on would still read it as off and skip the sync. The
				// finally block closes the database even when the update throws.
				db.updateField("configuration", "mainMode", mainMode, false);

				// update the cached config
				config.refreshConfigFromDB();
			}
			finally
			{
				if (db != null)
					db.closeDB();
			}
			// Turning business mode on registers for presence, refreshes the status line, syncs
			// and starts MCM. Turning it off refreshes the status, unregisters presence when
			// registered and stops MCM.
			if (item == 0)
			{
				BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(),
						config.getCallControlPwd(), config.getCallControlServer(), Integer.parseInt(config
																																						.getCallControlPort()));

				BroadsoftManager.getManager().registerForPresence(ApplicationContext.get(), broadsoftConfiguration);
				updateStatus();
				sync();
				BroadsoftManager.getManager().setMcmAutoPopUp(config.getAutoPopUp() == 1);
				BroadsoftManager.getManager().startMcm(ApplicationContext.get(), broadsoftConfiguration, new Handler());
			}
			else
			{
				updateStatus();
				if (BroadsoftManager.getManager().isRegisteredForPresence())
					BroadsoftManager.getManager().unregisterFromPresence();
				else
				{
					MmxLog.w("MobileOffice: processDialog: not registered");
				}
				BroadsoftManager.getManager().stopMcm();
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case R.id.ApplicationModeStateTextView:
			// The on/off dialog preselects the current mode. The platform caches dialogs made here
			// per id, so each case is built only the first time its id is shown.
			dialog = createOnOffDialog(id, mainModeToIndex());
			break;
		case SYNC_FAILED_GET:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.notice);
			builder.setMessage(R.string.sync_failed_get);
			builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					MobileOffice.this.dismissDialog(id);
				}
			});
			dialog = builder.create();
			break;
		case ABOUT_DIALOG:
			// If the package lookup fails, the version part stays empty and the text is still
			// built.
			String pkgVer = "";
			try
			{
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				pkgVer = pinfo.versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

			// The text starts with SSL or Regular depending on the connection, followed by fixed
			// product lines, then versionName-customerNumber.configVersion.
			CharSequence text = new StringBuilder(BroadsoftManager.getManager().isSecure() ? "SSL" : "Regular").append(
					" Version\n\nMobile Office by Gen-I\nPowered by MobileMax\n").append(pkgVer).append("-")
					.append(config.getCustomerNumber()).append(".").append(config.getConfigVersion()).toString();
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.ABOUT);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					MobileOffice.this.dismissDialog(id);
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void showAlertDialogMsg()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only the OK button closes it.
		builder.setMessage(getString(R.string.sync_pthread_already_running)).setCancelable(false).setPositiveButton(
				"Ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled, so a cancelled settings or account screen changes
		// nothing.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case ACTIVITY_PBX_SETTING:
				// The update mask collects pending PBX setting changes, and 0 means there is
				// nothing to send. ParserPBXSettings turns the set bits into modify requests,
				// which are sent with this activity as the listener. The local config hides the
				// inherited field.
				int updateMask = AppState.getInstance().getUpdateMask();
				if (updateMask > 0)
				{
					List<ModifyRequest> requests = ParserPBXSettings.getInstance().fromMask(updateMask);
					ConfigInterface config = ConfigInterface.getInstance();
					BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(config.getCallControlUser(),
							config.getCallControlPwd(), config.getCallControlServer(), Integer.parseInt(config
																																							.getCallControlPort()));
					BroadsoftManager.getManager().modifyPbx(this, broadsoftConfiguration, requests,this);
				}
				break;
			case MENU_ACOUNT:
				// The Account screen reports a sync request through the "syncInProc" extra. Only
				// the string "1" starts a sync.
				String inPrc = (String) data.getSerializableExtra("syncInProc");
				if (inPrc != null && inPrc.equals("1"))
				{
					sync();
				}
			default:
			}
		}
	}

	@Override
	public void update(Observable observable, Object data)
	{
		super.update(observable, data);
		BsMessage message = (BsMessage) data;
		// The error code is stored under MODE_PBX on the calling thread and read back on the UI
		// thread, where the dialog and state changes happen.
		ParserPBXSettings.getInstance().setErroCode(ParserPBXSettings.MODE_PBX,
				ParserPBXSettings.getInstance().errCodeFromMessage(message));
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				int errCode = resParser.getErrCode(ParserPBXSettings.MODE_PBX);
				// Connection and send successes need nothing. A successful fetch stamps the
				// directory sync time only when the sync included the directories, so the weekly
				// skip in sync counts from a real directory fetch. Any other code shows the
				// sync-failed notice.
				switch (errCode)
				{
				case PBXParserErrCode.ERR_UPDATE_SERVER_SUCCESS:
				case PBXParserErrCode.ERR_OPEN_CONNECTION_GET_OK:
				case PBXParserErrCode.ERR_OPEN_CONNECTION_SET_OK:
					break;
				case PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS:
					if (isSynchGroupDirectory)
						AppState.getInstance(MobileOffice.this).setDirectoriesSyncTime(System.currentTimeMillis());
					break;
				default:
					showDialog(SYNC_FAILED_GET);
					break;
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The observer is registered only while the activity is in the foreground and is removed
		// in onPause.
		CustomerFirstTimeInitializer.registerObserver(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		CustomerFirstTimeInitializer.unRegisterObserver(this);
	}
}
