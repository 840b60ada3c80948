/*
 * Submits PBX work (reading services, logging in, applying modifications) to a single-thread
 * executor, so tasks run one at a time in the order they are submitted. The public overloads wrap
 * an Observer in a concrete listener and pass it to private methods, which validate the input,
 * build an executor task and submit it. Each returned Future is kept in a set. isExecuting polls
 * that set without blocking and prunes tasks that have finished. The single instance is created
 * when the class loads and is shared by every caller.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.lansavel.broadsoft.bean.ModifyRequest;
import org.lansavel.broadsoft.manager.client.ConcretePbxGetListener;
import org.lansavel.broadsoft.manager.client.ConcretePbxModifyListener;
import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.broadsoft.manager.client.PbxModifyListener;
import org.lansavel.util.MmxLog;

public class PbxManager {
	private final static boolean LOCAL_LOGV = true;
	private final static boolean LOCAL_LOGD = true;

	private final static PbxManager MANAGER = new PbxManager();

	private final ExecutorService mExecutorService;
	/**
	 * Futures of submitted tasks. An entry is removed only by isExecuting, once its task has
	 * finished and no longer reports itself as executing.
	 */
	private final Set<Future<BsExecutor>> mExecutors;

	private PbxManager() {
		// With one worker thread, a task submitted while another is running waits in the queue
		// instead of running in parallel.
		mExecutorService = Executors.newSingleThreadExecutor();
		mExecutors = new HashSet<Future<BsExecutor>>();
	}

	public static PbxManager getManager() {
		return MANAGER;
	}

	public void getPbx(Context context, BroadsoftConfiguration config,
			PbxGetListener.PbxService service, Observer observer) {
		getPbx(context, config, service, new ConcretePbxGetListener(observer));
	}

	public void getPbx(Context context, BroadsoftConfiguration config,
			EnumSet<PbxGetListener.PbxService> services, Observer observer) {
		getPbx(context, config, services, new ConcretePbxGetListener(observer));
	}

	public void getPbx(Context context, BroadsoftConfiguration config,
			EnumSet<PbxGetListener.PbxService> services) {
		// Same as the observer overload, except no observer is attached to receive results.
		getPbx(context, config, services, new ConcretePbxGetListener(null));
	}

	private void getPbx(Context context, BroadsoftConfiguration config,
			PbxGetListener.PbxService service, PbxGetListener getListener) {
		// EnumSet.of makes a one-element set, so a single service takes the same path as a batch.
		getPbx(context, config, EnumSet.of(service), getListener);
	}

	private void getPbx(Context context, BroadsoftConfiguration config,
			EnumSet<PbxGetListener.PbxService> services, PbxGetListener getListener) {
		if (LOCAL_LOGD)
			MmxLog.d("PbxManager: getPbx [" + config + "]");

		// This check only logs and prunes finished futures. It does not block or reject the new
		// task, which queues behind any task that is running.
		if (isExecuting()) {
			if (LOCAL_LOGV)
				MmxLog.i("PbxManager: getPbx: still executing...");
		}

		// A null or empty set is rejected before any task is built, so nothing is submitted.
		if (services == null)
			throw new NullPointerException("null commads");

		if (services.size() == 0)
			throw new IllegalArgumentException("comands size = 0");

		PbxGetExecutor executor = new PbxGetExecutor(context, config, services,
				getListener);

		// submit returns immediately, and the task runs later on the worker thread.
		mExecutors.add(mExecutorService.submit(executor));
	}

	public void login(Context context, BroadsoftConfiguration config,
			Observer observer) {
		if (LOCAL_LOGD)
			MmxLog.d("PbxManager: login: " + config);

		// As in the other entry points, a busy manager does not stop the login; the login only
		// queues.
		if (isExecuting()) {
			if (LOCAL_LOGV)
				MmxLog.i("PbxManager: login: still executing...");
		}

		LoginExecutor executor;
		executor = new LoginExecutor(context, config,
				new ConcretePbxGetListener(observer));

		mExecutors.add(mExecutorService.submit(executor));
	}

	public void modifyPbx(Context context, BroadsoftConfiguration config,
			ModifyRequest command, Observer observer) {
		modifyPbx(context, config, command, new ConcretePbxModifyListener(
				observer));
	}

	public void modifyPbx(Context context, BroadsoftConfiguration config,
			List<ModifyRequest> commands, Observer observer) {
		modifyPbx(context, config, commands, new ConcretePbxModifyListener(
				observer));
	}

	private void modifyPbx(Context context, BroadsoftConfiguration config,
			ModifyRequest command, PbxModifyListener modifyListener) {
		// Arrays.asList gives a fixed-size one-element list, so a single request follows the batch
		// path.
		modifyPbx(context, config, Arrays.asList(command), modifyListener);
	}

	private void modifyPbx(Context context, BroadsoftConfiguration config,
			List<ModifyRequest> commands, PbxModifyListener modifyListener) {
		if (LOCAL_LOGD)
			MmxLog.d("PbxManager: modifyPbx: " + config + "; requests: "
					+ commands);

		if (isExecuting()) {
			if (LOCAL_LOGV)
				MmxLog.i("PbxManager: modifyPbx: still executing...");
		}

		if (commands == null)
			throw new NullPointerException("requests == null");

		if (commands.isEmpty())
			throw new IllegalArgumentException("no request has been specified");

		PbxModifyExecutor executor;
		executor = new PbxModifyExecutor(context, config, commands,
				modifyListener);

		mExecutors.add(mExecutorService.submit(executor));
	}

	/**
	 * Checks every stored Future with a zero timeout, so the call never waits for a task. As a
	 * side effect it removes the tasks that have completed.
	 */
	public boolean isExecuting() {
		boolean executingFlag = false;

		if (!mExecutors.isEmpty()) {
			Iterator<Future<BsExecutor>> iter = mExecutors.iterator();
			while (iter.hasNext()) {
				Future<BsExecutor> fs = iter.next();
				try {
					// With a zero timeout, get returns only if the task has already completed;
					// otherwise it throws TimeoutException at once.
					BsExecutor executor = fs.get(0, TimeUnit.MILLISECONDS);
					// A completed task whose executor no longer reports executing is dropped. Any
					// other result, including null, stays in the set and counts as executing.
					if (executor != null && !executor.isExecuting()) {
						iter.remove();
						if (LOCAL_LOGD)
							MmxLog.d("PbxManager: isExecuting: removed: "
									+ executor);
					} else {
						if (LOCAL_LOGD) 
							MmxLog.d("PbxManager: isExecuting: still executing: " + executor);
						executingFlag = true;
					}
				} catch (InterruptedException e) {
					MmxLog.w(e, "PbxManager: isExecuting");
				} catch (ExecutionException e) {
					MmxLog.w(e, "PbxManager: isExecuting");
				} catch (TimeoutException e) {
					if (LOCAL_LOGV) 
						MmxLog.v("PbxManager: isExecuting: " + e);
					// A timeout means the task is still queued or running.
					executingFlag = true;
				}
			}
		}
		
		MmxLog.d("PbxManager: isExecuting: " + executingFlag);
		return executingFlag;
	}
}
