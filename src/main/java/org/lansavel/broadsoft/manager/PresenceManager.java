package org.lansavel.broadsoft.manager;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.lansavel.broadsoft.content.Directory;
import org.lansavel.broadsoft.manager.client.AbstractSuccessListener;
import org.lansavel.broadsoft.manager.client.ConcretePresenceListener;
import org.lansavel.broadsoft.manager.client.ConcretePresenceMonitoringListener;
import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.broadsoft.request.command.MonitoringUsersRequest;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.util.MmxLog;

/**
 * Application level Presence initializer: application could use it to
 * subscribe to presence notification of specific broadsoft users.
 *
 */
public class PresenceManager {
  private static final boolean LOCAL_LOGD = true;
  private static final boolean LOCAL_LOGV = true;

  /**
   * The only instance; the private constructor means every caller shares this state, executor and
   * last task.
   */
  private static final PresenceManager MANAGER;
  static {
    MANAGER = new PresenceManager();
  }
  /**
   * Written from the executor thread through the executors, read from callers; check-then-set
   * sequences are done under the PresenceManager.class lock.
   */
  private volatile BroadsoftManager.RegistrationState mPresenceState;

  /**
   * Single thread, so register, monitoring and unregister tasks run one at a time in the order
   * they were submitted.
   */
  private final ExecutorService mExecutorService;
  private Future<BsExecutor> mLastExecutor;
  /**
   * Static so the static ConnectionMonitor can repeat the last registration with the same context
   * and configuration.
   */
  private static Context mLastContext;
  private static BroadsoftConfiguration mLastConfiguration;
  private static boolean mWantToRegister;

  public static PresenceManager getManager() {
    return MANAGER;
  }

  private PresenceManager() {
    mPresenceState = BroadsoftManager.RegistrationState.NOT_REGISTERED;
    mExecutorService = Executors.newSingleThreadExecutor();
  }

  BroadsoftManager.RegistrationState getPresenceState() {
    return mPresenceState;
  }

  void setPresenceState(final BroadsoftManager.RegistrationState state) {
    MmxLog.d("PresenceManager: setPresenceState: " + state);
    mPresenceState = state;
  }

  /**
   * Adds observer to the PresenceMonitoringListener.
   *
   * @param observer An object that wants to receive presence events.
   */
  public void addPresenceObserver(final Observer observer) {
    MmxLog.d("PresenceManager: addPresenceObserver: " + observer);
    ConcretePresenceMonitoringListener.getListener().addObserver(observer);
  }

  /**
   * Removes observer from the list of PresenceMonitoringListener.
   */
  public void removePresenceObserver(final Observer observer) {
    MmxLog.d("PresenceManager: removePresenceObserver: " + observer);
    ConcretePresenceMonitoringListener.getListener().deleteObserver(observer);
  }

  /**
   * Registers for presence changes.
   *
   * @param context Application context.
   * @param configuration Broadsoft configuration.
   */
  public void registerForPresence(final Context context, final BroadsoftConfiguration configuration) {
    MmxLog.d("PresenceManager: registerForPresence: mWantToRegister=" + mWantToRegister +
        "; " + getPresenceState());
    // Set before the state check, so the wish to register is remembered for the connectivity
    // monitor even when this call is dropped.
    mWantToRegister = true;

    // Checking and moving to REGISTERING under one lock lets only one of several concurrent
    // callers go on to submit a registration.
    synchronized (PresenceManager.class) {
      if (getPresenceState() == BroadsoftManager.RegistrationState.REGISTERED ||
          getPresenceState() == BroadsoftManager.RegistrationState.REGISTERING) {
        MmxLog.w("PresenceManager: registerForPresence: dropped [" + getPresenceState() + "]");
        return;
      }
      setPresenceState(BroadsoftManager.RegistrationState.REGISTERING);
    }
    mLastConfiguration = configuration;
    mLastContext = context;

    final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    // Registered on every accepted call; unregisterFromPresence removes it only when it gets past
    // its own checks.
    mLastContext.registerReceiver(ConnectionMonitor.getMonitor(), intentFilter);
    final BsExecutor registrator = new PresenceRegisterExecutor(context, configuration,
        ConcretePresenceMonitoringListener.getListener());

    // Kept so fetchSession can later read the session the registration task returns.
    mLastExecutor = mExecutorService.submit(registrator);
  }

  /** Retrieves the session of the last executor if it completes within 3 s. */
  private Session fetchSession() {
    Session session = null;
    final Future<BsExecutor> future = mLastExecutor;

    if (future != null) {
      try {
        // While the task is still queued or running after this wait, TimeoutException is thrown
        // and null is returned.
        final BsExecutor lastExecutor = future.get(3000, TimeUnit.MILLISECONDS);
        session = lastExecutor.getSession();
      } catch (InterruptedException exc) {
        MmxLog.w(exc, "PresenceManager: fetchSession");
      } catch (ExecutionException exc) {
        MmxLog.w(exc, "PresenceManager: fetchSession");
      } catch (TimeoutException exc) {
        MmxLog.v("PresenceManager: fetchSession: " + exc.getMessage());
      }
    }
    return session;
  }

  /**
   * Unregisters from presence changes.
   */
  public void unregisterFromPresence() {
    MmxLog.d("PresenceManager: unregisterFromPresence: " + mWantToRegister);
    // Cleared first so connectivity changes stop triggering re-registration even if this call is
    // then dropped.
    mWantToRegister = false;

    final Future<BsExecutor> pending = mLastExecutor;
    if (pending != null && !pending.isDone()) {
      // Registration is still queued or running: unregister once it has completed on the same
      // executor, unless a register call has asked for presence again in the meantime.
      mExecutorService.submit(new Runnable() {
        @Override
        public void run() {
          if (mLastExecutor == pending && !mWantToRegister) {
            unregisterFromPresence();
          }
        }
      });
      return;
    }

    final Session session = fetchSession();

    synchronized (PresenceManager.class) {
      // Without a completed, connected session there is nothing to unregister on.
      if (session == null || !session.isConnected() ||
          getPresenceState() == BroadsoftManager.RegistrationState.NOT_REGISTERED ||
          getPresenceState() == BroadsoftManager.RegistrationState.UNREGISTERING) {
        MmxLog.w("PresenceManager: unregisterFromPresence: dropped [" + getPresenceState() + "], " + session);
        return;
      }
      setPresenceState(BroadsoftManager.RegistrationState.UNREGISTERING);
    }

    final BsExecutor unregistrator = new PresenceUnregisterExecutor(session, new
        AbstractSuccessListener(null, BsMessage.ServiceType.PRESENCE){});

    // With no task kept, fetchSession returns null, so monitoring requests are dropped until a new
    // registration is submitted.
    mLastExecutor = null;
    mLastContext.unregisterReceiver(ConnectionMonitor.getMonitor());
    mExecutorService.submit(unregistrator);
  }

  /**
   * Start monitoring of Broadsoft users.
   *
   * @param context Application context.
   * @param users List of users that are intended to be monitored.
   * @param observer An object to receive monitoring events.
   */
  public void startMonitoringPresence(final Context context, final List<String> users,
      final Observer observer) {
    monitoringPresence(context, MonitoringUsersRequest.MonType.ADD, users, observer);
  }

  /**
   * Start monitoring of Broadsoft user.
   *
   * @param context Application context.
   * @param userId A Broadsoft user that is intended to be monitored.
   * @param observer An object to receive monitoring events.
   */
  public void startMonitoringPresence(final Context context, final String userId,
      final Observer observer) {
    startMonitoringPresence(context, Arrays.asList(userId), observer);
  }

  /**
   * Starts monitoring of all users marked as monitored in the directory.
   *
   * @param context Application context.
   * @param observer An object to receive monitoring events.
   */
  public void startMonitoringPresence(final Context context, final Observer observer) {
    MmxLog.d("PresenceManager: startMonitoringPresence: " + observer);
    Directory directory = null;
    try {
      directory = new Directory(BsContext.getContext(), "enterprise_table");
      directory.open();
      Cursor cursor = null;
      try {
        cursor = directory.getMonitoredUserIds();
        // On an empty cursor isAfterLast is already true, so the loop adds nothing and no request
        // is sent.
        cursor.moveToFirst();

        final List<String> users = new ArrayList<String>();
        final int userColumnId = cursor.getColumnIndex("userId");
        while (!cursor.isAfterLast()) {
          final String userId = cursor.getString(userColumnId);
          users.add(userId);
          cursor.moveToNext();
        }
        if (!users.isEmpty()) {
          MmxLog.d("PresenceManager: startMonitoringPresence: " + users.size() +
              " users are ready to be monitored");
          startMonitoringPresence(context, users, observer);
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    } finally {
      if (directory != null) {
        directory.close();
      }
    }
  }

  /**
   * Stop monitoring of Broadsoft users.
   *
   * @param context Application context.
   * @param users List of users that are no longer intended to be monitored.
   * @param observer An object to receive monitoring events.
   */
  public void stopMonitoringPresence(final Context context, final List<String> users,
      final Observer observer) {
    monitoringPresence(context, MonitoringUsersRequest.MonType.DELETE, users, observer);
  }

  /**
   * Stop monitoring of Broadsoft user.
   *
   * @param context Application context.
   * @param userId A Broadsoft user that is no longer intended to be monitored.
   * @param observer An object to receive monitoring events.
   */
  public void stopMonitoringPresence(final Context context, final String userId,
      final Observer observer) {
    stopMonitoringPresence(context, Arrays.asList(userId), observer);
  }

  /**
   * Sets the monitoring flag of the given users in the directory and sends
   * the monitoring request if the presence session is connected.
   *
   * @param monType Action: adding or removing users.
   * @param monUsers A list of users who action be applied.
   */
  private void monitoringPresence(final Context context,
                                  final MonitoringUsersRequest.MonType monType,
                                  final List<String> monUsers,
                                  final Observer observer) {
    if (LOCAL_LOGD) MmxLog.d("PresenceManager: monitoringPresence: " +
        "type [" + monType + "] users count=" + monUsers.size());

    final Directory directory = new Directory(BsContext.getContext(), "enterprise_table");
    try {
      directory.open();
      if (!monUsers.isEmpty()) {
        MmxLog.d("MonitoringUsersExecutor: MonitoringUsersExecutor: " +
            "setting status [" + monType + "] for " + monUsers.size() + " users");

        // Stored as 1 for ADD and 0 for DELETE. The directory is updated before the session check,
        // so the flag is kept even when the request is dropped and is picked up later by
        // startMonitoringPresence(context, observer).
        final int status = monType == MonitoringUsersRequest.MonType.ADD ? 1 : 0;
        for (String userId : monUsers) {
          final ContentValues values = new ContentValues();
          values.put("monitoring", status);
          directory.update(userId, values);
        }
      }
    } finally {
      directory.close();
    }

    final Session session = fetchSession();
    // Same conditions as unregistering: a request needs a connected session from a completed task
    // and a state past registration.
    synchronized (PresenceManager.class) {
      if (session == null || !session.isConnected() ||
          getPresenceState() == BroadsoftManager.RegistrationState.NOT_REGISTERED ||
          getPresenceState() == BroadsoftManager.RegistrationState.UNREGISTERING) {
        MmxLog.w("PresenceManager: monitoringPresence: dropped [" + getPresenceState() + "]; " + session);
        return;
      }
    }

    final BsExecutor executor = new MonitoringUsersExecutor(context, session,
        monType, monUsers, new ConcretePresenceListener(observer));

    // Replaces the registration future, so later fetchSession calls read whatever this task
    // returns.
    mLastExecutor = mExecutorService.submit(executor);
  }

  public boolean isRegisteredForPresence() {
    MmxLog.d("PresenceManager: isRegisteredForPresence: " + mPresenceState);
    // REGISTERING counts as registered, matching the states in which registerForPresence drops a
    // new attempt.
    return (mPresenceState == BroadsoftManager.RegistrationState.REGISTERED ||
        mPresenceState == BroadsoftManager.RegistrationState.REGISTERING);
  }

  /**
   * On a connectivity broadcast with an active connected network, repeats the last registration
   * while mWantToRegister is set; that call is dropped if the state is REGISTERED or REGISTERING.
   */
  private static class ConnectionMonitor extends BroadcastReceiver {
    private static final ConnectionMonitor MONITOR;
    static {
      MONITOR = new ConnectionMonitor();
    }

    public static ConnectionMonitor getMonitor() {
      return MONITOR;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      MmxLog.d("PresenceManager.ConnectionMonitor: onReceive: " + action);
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = conman.getActiveNetworkInfo();
        MmxLog.d("PresenceManager.ConnectionMonitor: onReceive: " + info + "; mWantToRegister=" + mWantToRegister);
        if (info != null && info.isConnected() && mWantToRegister) {
          MmxLog.d("PresenceManager.ConnectionMonitor: onReceive: trying to reconnect...");
          getManager().registerForPresence(mLastContext, mLastConfiguration);
        }
      }
    }

  }
}
