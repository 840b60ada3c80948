/*
 * Launches the app through RunApp and checks where it lands. On a fresh install that is the
 * activation screen with its code field. After Backend starts and the application's onCreate runs
 * again, the activity the launcher starts next is MobileOffice, which registers an
 * AttendantConsole session on the server. Picking mode 1 through chooseMode ends that session, and
 * tearDown stops the backend after each test.
 */
package org.lansavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.lansavel.testsupport.TestUtil.chooseMode;
import static org.lansavel.testsupport.TestUtil.waitFor;
import static org.lansavel.testsupport.TestUtil.watchesCalls;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.ixmera.gen_i.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.menu.MobileOffice;
import org.lansavel.menu.activation.ActivationCodeActivity;
import org.lansavel.testsupport.Backend;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.callcontrol.CallControlServer;

/** The app's start from the launcher: a new installation opens the activation code screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		// Runs after every test, so a server started in one test is not still registered when the
		// next begins.
		Backend.stop();
	}

	@Test
	public void launcherOpensActivationScreen() throws Exception {
		Activity opened = RunApp.launch();
		assertEquals(ActivationCodeActivity.class, opened.getClass());
		assertNotNull((EditText) opened.findViewById(R.id.code));
	}

	/** After a restart behind activation, the app's start brings back call monitoring, which mode Off ends. */
	@Test
	public void afterARestartModeOffEndsCallMonitoring() throws Exception {
		CallControlServer server = Backend.start();
		// Reruns the application's onCreate once the backend is up, which is the restart the test
		// name refers to.
		RuntimeEnvironment.getApplication().onCreate();
		Activity login = RunApp.launch();
		// Robolectric records a started activity but does not run it, so the intent the launcher
		// started next is built and set up here by hand.
		MobileOffice office = Robolectric.buildActivity(MobileOffice.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// Waits for the console registration and for the manager to have no request in flight, so
		// the watchesCalls check below does not race a pending request.
		waitFor(() -> server.isRegistered(Backend.USER, "AttendantConsole") && !BroadsoftManager.getManager().isExecuting());
		assertTrue(watchesCalls());
		chooseMode(office, 1);
		assertFalse(watchesCalls());
		// Deregistration is polled rather than asserted at once, since it reaches the server after
		// the mode change returns.
		waitFor(() -> !server.isRegistered(Backend.USER, "AttendantConsole"));
	}
}
