/*
 * Sets up customer background work and periodic PBX syncing. initialize reads the stored customer
 * number and, for a positive number, marks requests secure and sends a first-run notification
 * once. It then starts the call-control session when a password is stored, and schedules three
 * repeating alarms: a daily license request and two sync triggers, one daily in the background and
 * one every 30 minutes in the foreground. Both triggers call trySyncing. Its result observer
 * passes results to the observers in mlist or, when none are registered, records the time of a
 * successful sync.
 */
package org.lansavel.customer;

import android.app.AlarmManager;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.BSRequestBuilder;
import org.lansavel.broadsoft.PBXParserErrCode;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.manager.client.PbxGetListener.PbxService;
import org.lansavel.db.ConfigInterface;
import org.lansavel.menu.AppState;
import org.lansavel.menu.ServerNotification;
import org.lansavel.menu.adapter.RemoteLicenseAdapter;
import org.lansavel.util.AlarmManagerUtil;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.ApplicationUtils;
import org.lansavel.util.MmxLog;
import org.lansavel.util.Utils;

public class CustomerFirstTimeInitializer {
    /**
     * Shared observer list with a raw type, so entries are cast back to Observer when notified.
     * While it is non-empty, sync results go to these observers instead of updating the last sync
     * time.
     */
    private static List mlist = new ArrayList<Observer>();

	public static void registerObserver(Observer ob)
	{
		// Duplicates are ignored, so a registered observer gets each result once.
		if (mlist.contains(ob))
			return;
		mlist.add(ob);
	}

	public static void unRegisterObserver(Observer ob)
	{
		// Removing an observer that is not in the list has no effect.
		mlist.remove(ob);		
	}
    public static void initialize() 
    {
        String customerNumber = ConfigInterface.getInstance().getCustomerNumber();

        MmxLog.d("CustomerFirstTimeInitializer: initialize: customerNumber [" + customerNumber + "]");

        BroadsoftManager.getManager().setSecure(true);
        // Integer.parseInt throws NumberFormatException for a null or non-numeric number; zero or
        // a negative value skips everything below, leaving only the manager's secure flag set.
        if (Integer.parseInt(customerNumber) > 0) {
            BSRequestBuilder.setSecureAll(true);

            AppState appState = AppState.getInstance();

            // The first-run flag stays false until it is set and committed here, so the server
            // notification goes out once for the stored app state.
            if (!appState.getFirstRun()) {
                (new ServerNotification("1","1")).send();
                appState.setFirstRun();
                appState.commit();
            }

            ConfigInterface config = ConfigInterface.getInstance();

            String psw = config.getCallControlPwd();
            MmxLog.d("CustomerFirstTimeInitializer: initialize: psw set [" + (psw != null && psw.length() > 0) + "]");
            // Call control starts only when a non-empty password is stored; presence registration
            // additionally requires general main mode.
            if (psw != null && psw.length() > 0) {
                BroadsoftManager.getManager().setMcmAutoPopUp(config.getAutoPopUp() == 1);

                BroadsoftConfiguration broadsoftConfiguration;
                broadsoftConfiguration = new BroadsoftConfiguration(config
                        .getCallControlUser(), psw, config.getCallControlServer(),
                        Integer.parseInt(config.getCallControlPort()));
                if (config.getGeneralMainMode())
                    BroadsoftManager.getManager().registerForPresence(ApplicationContext.get(), broadsoftConfiguration);
                BroadsoftManager.getManager().startMcm(
                    ApplicationContext.get(),
                    broadsoftConfiguration,
                    new Handler());
            }

            MmxLog.d("CustomerFirstTimeInitializer: initialize: alarm set");

            // The first license request fires one day from now, then repeats every day.
            AlarmManagerUtil.getInstance(ApplicationContext.get()).setRepeating(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + Utils.DAY,
                    Utils.DAY,
                    new Runnable() {
                        @Override
                        public void run() {
                            MmxLog.d("CustomerFirstTimeInitializer.initialize(): run: RemoteLicenseAdapter");
                            RemoteLicenseAdapter r = new RemoteLicenseAdapter();
                            r.request();
                        }
            });

            //
            // Syncs: once per day while in the background, every 30 minutes
            // while in the foreground.
            //
            AlarmManagerUtil.getInstance(ApplicationContext.get()).setRepeating(
                AlarmManager.RTC,
                System.currentTimeMillis() + Utils.DAY + Utils.MINUTE,
                Utils.DAY,
                new Runnable() {
                    @Override
                    public void run() {
                        // This alarm first fires one day and one minute from now, so each day it
                        // runs a minute after the license request; the sync itself runs only while
                        // the app is in the background.
                        MmxLog.d("CustomerFirstTimeInitializer.initialize(): run2: SyncAdapter per day");
                        ApplicationUtils.doIfOnBackground(ApplicationContext.get(),
                        new Runnable() {
                            @Override
                            public void run() {
                                trySyncing();
                            }
                        });
                    }
                });
            // Fires every 30 minutes, starting 30 minutes from now (30 × MINUTE); the sync runs
            // only in the foreground, so together with the daily alarm the two triggers split the
            // work by app state.
            AlarmManagerUtil.getInstance(ApplicationContext.get()).setRepeating(
               AlarmManager.RTC,
               System.currentTimeMillis() + Utils.MINUTE*30L,
               Utils.MINUTE*30L,
               new Runnable() {
                   @Override
                  public void run() {
                       MmxLog.d("CustomerFirstTimeInitializer.initialize(): run2: SyncAdapter per 30 mins");
                       ApplicationUtils.doIfOnForeground(ApplicationContext.get(),
                       new Runnable() {
                           @Override
                           public void run() {
                               trySyncing();
                           }
                       });
                   }
               });
        }
    }
    static void trySyncing() {
        // Polls every 2000 ms while the manager reports it is executing, blocking the calling
        // thread; there is no timeout, so the loop runs as long as the manager stays busy.
        while (BroadsoftManager.getManager().isExecuting()) {
            MmxLog.d("CustomerFirstTimeInitializer: trySyncing: sleeping...");
            Utils.sleep(2000L);
        }

        MmxLog.d("CustomerFirstTimeInitializer: trySyncing");

        ConfigInterface config = ConfigInterface.getInstance();

        String psw = config.getCallControlPwd();

        // Without a stored password the sync is skipped and only logged.
        if (psw != null && psw.length() > 0) {
            BroadsoftConfiguration broadsoftConfiguration;

            broadsoftConfiguration = new BroadsoftConfiguration(
                config.getCallControlUser(), 
                psw,
                config.getCallControlServer(),
                Integer.parseInt(config.getCallControlPort()));

            // Requests every PBX service except remote office, personal phone list and phone
            // directory. For example, when the manager is not secure, third-party voice mail
            // support is dropped as well.
            EnumSet<PbxService> geniSet =
                EnumSet.allOf(PbxService.class);
            geniSet.remove(PbxService.REMOTE_OFFICE);
            geniSet.remove(PbxService.PERSONAL_PHONE_LIST_GET_LIST);
            geniSet.remove(PbxService.PHONE_DIRECTORY_GET_LIST);
            if (!BroadsoftManager.getManager().isSecure()) {
                // Not secure. Ignore the voice mail check.
                geniSet.remove(PbxService.THIRD_PARTY_VOICE_MAIL_SUPPORT);
            }

            BroadsoftManager.getManager().getPbx(
               ApplicationContext.get(),
               broadsoftConfiguration, 
               geniSet,
               new Observer() {
                   public void update(Observable observable, Object data)
                   {
                       // When observers are registered they get the raw result and the method
                       // returns, so the last sync time is not updated on this path.
                       if (mlist.size() > 0)
                       {
                    	    for (int i = 0; i < mlist.size(); i++)
                    	    {
                    	    	Observer ob = (Observer)mlist.get(i);
                    	    	ob.update(observable, data);
                    	    }                      	    	
                    	    return;
                       }
                       
                       // The data is cast to BsMessage, so any other object throws
                       // ClassCastException.
                       int errCode = ParserPBXSettings.getInstance().errCodeFromMessage(
                               (BsMessage) data);
               
                       AppState appState = AppState.getInstance();
               
                       switch (errCode) {
                           case PBXParserErrCode.ERR_UPDATE_SERVER_SUCCESS:
                               // fall thru
                           case PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS:
                                   // Both success codes store the current time in the default
                                   // locale as abbreviated month, day, four-digit year and 12-hour
                                   // time with AM/PM, then commit it; other codes change nothing.
                                   Date curDate = new Date(System.currentTimeMillis());
                                   SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy, h:mm a");
                                   String dateStr = formatter.format(curDate);
                                   appState.setLastSyncDateTime(dateStr);
                                   appState.commit();
                                   break;
                            default:
                            break;
                       }
                   }
            });
        }
        else {
            MmxLog.d("CustomerFirstTimeInitializer: trySyncing: not logged in");
        }
    }
}
