package org.lansavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.Chat.XMPP.XMPPService;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.lansavel.testsupport.TestUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in its host (Robolectric): starts the manifest's launcher activity (or the one named
 * by -Dlauncher), lets the splash time pass and prints which screen opened. Not part of the test
 * run (its name matches no test pattern); start it with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		System.out.println("Screen opened: " + launch().getClass().getName());
	}

	/** Starts the launcher as a new installation would and returns the screen it opened. */
	static Activity launch() throws Exception {
		// a new process: no configuration built by an earlier test in this host
		TestUtil.forget(ConfigInterface.class, StorageHandler.class);
		Context app = RuntimeEnvironment.getApplication();
		// the chat's service answers bindService as the system would (Robolectric binds none itself)
		Intent bind = new Intent(app, XMPPService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(),
				Robolectric.buildService(XMPPService.class, bind).create().get().onBind(bind));
		// the launcher named by -Dlauncher, else the first launcher activity the manifest declares
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<String> launchers = new ArrayList<String>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0))
			launchers.add(info.activityInfo.name);
		String name = System.getProperty("launcher");
		for (ActivityInfo declared : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities) {
			if (name == null && launchers.contains(declared.name))
				name = declared.name;
		}
		Activity splash = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		if (next == null)
			return splash;
		return Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}
}
