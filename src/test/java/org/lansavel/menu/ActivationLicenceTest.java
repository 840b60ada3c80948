/*
 * Drives first activation, the licence check and the server notifications through the real app
 * screens under Robolectric, against a local ProviderServer whose replies leave the activation
 * refused and the app locked. setUp resets the cached singletons and the AlarmManagerUtil
 * instance, grants the phone-state permission and sets a device id, so each test starts from fresh
 * state; tearDown stops the server. Tests that need an activated app call storeConfiguration
 * first, which points the app at the server's URL. The assertions then compare what the server
 * recorded with the maps that notification builds, and check the stored configuration and the
 * scheduled alarms.
 */
package org.lansavel.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lansavel.testsupport.TestUtil.clear;
import static org.lansavel.testsupport.TestUtil.forget;
import static org.lansavel.testsupport.TestUtil.latestMessage;
import static org.lansavel.testsupport.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ixmera.gen_i.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.core.CoreService;
import org.lansavel.customer.CustomerFirstTimeInitializer;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.lansavel.menu.activation.ActivationBase;
import org.lansavel.menu.activation.ActivationCodeActivity;
import org.lansavel.util.AlarmManagerUtil;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.provider.ProviderServer;

/** Activation, the licence check and the server notifications against the refusing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivationLicenceTest {
	/**
	 * Written into the stored configuration and expected back as the DLID field of each
	 * notification and of the first licence request.
	 */
	private static final String SERIAL = "4711000001";
	/**
	 * Set on the shadow TelephonyManager in setUp and expected back as the deviceId field of each
	 * notification.
	 */
	private static final String DEVICE_ID = "356938035643809";

	private ProviderServer server;

	@Before
	public void setUp() throws Exception {
		// singletons hold the context of the test that built them
		forget(ConfigInterface.class, StorageHandler.class, AppState.class);
		// The cached AlarmManagerUtil instance is dropped as well, for the same reason as the
		// singletons above.
		clear(AlarmManagerUtil.class, "sInstance");
		Application app = RuntimeEnvironment.getApplication();
		// The app reads the device id, which needs READ_PHONE_STATE; the id set next is what the
		// notifications must carry.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		// Port 0 lets the system pick a free port; server.url() then gives the address that the
		// tests store in the preferences or in the configuration.
		server = ProviderServer.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void activationIsRefusedAsInvalidCode() {
		// Points the activation settings at the test server before the splash runs; commit writes
		// synchronously, so the splash already sees the value.
		ApplicationContext.get().getSharedPreferences(ActivationBase.SETTINGS, Context.MODE_PRIVATE).edit()
				.putString(ActivationBase.SETTING_SERVER, server.url()).commit();
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		// Advancing the main looper by two seconds lets the splash's delayed work run; with no
		// configuration stored, the next screen is the activation screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivationCodeActivity.class.getName(), next.getComponent().getClassName());

		ActivationCodeActivity activation = Robolectric.buildActivity(ActivationCodeActivity.class, next).setup().get();
		((EditText) activation.findViewById(R.id.code)).setText("1234567890");
		activation.findViewById(R.id.submitButton).performClick();

		// The reply arrives asynchronously, so the test polls until the invalid-code message is
		// the latest one shown.
		waitFor(() -> activation.getString(R.string.activation_failed_invalid_code).equals(latestMessage()));
		// The code reached the server exactly once and unchanged, while the screen neither
		// finished nor started another activity, so the user can try again.
		assertEquals(List.of("1234567890"), server.activationCodes());
		assertFalse(activation.isFinishing());
		assertNull(shadowOf(activation).getNextStartedActivity());
	}

	@Test
	public void fieldChecksShowTheirMessages() {
		ActivationCodeActivity activation = Robolectric.setupActivity(ActivationCodeActivity.class);
		EditText code = activation.findViewById(R.id.code);
		// Each case pairs an input with its expected validation message: empty, letters, and five
		// digits (ten digits pass, as the first test shows). The final assertion checks that none
		// of them produced a request.
		Object[][] cases = { { "", R.string.validation_no_code },
				{ "12345abcde", R.string.validation_code_digits_only },
				{ "12345", R.string.validation_code_length } };
		for (Object[] c : cases) {
			code.setText((String) c[0]);
			activation.findViewById(R.id.submitButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[0].toString(), activation.getString((Integer) c[1]), latestMessage());
			// Dismissing the dialog keeps the next case's message from being confused with this
			// one.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		assertTrue(server.activationCodes().isEmpty());
	}

	@Test
	public void licenceCheckKeepsTheLock() {
		storeConfiguration();
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// With a locked configuration stored, the splash shows the app_locked dialog instead of
		// moving on.
		AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.app_locked), latestMessage());

		// The positive button closes the dialog and starts a licence check; the wait ends only
		// once the server has three licence requests and one notification, and the dialog shows
		// again.
		lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(lock.isShowing());
		waitFor(() -> server.licenceRequests().size() == 3 && server.notifications().size() == 1 && lock.isShowing());

		// The third request reports isSuccess as True, yet enbl stays "0", so the lock is kept.
		assertEquals("True", server.licenceRequests().get(2).get("isSuccess"));
		assertEquals(notification("3", "1"), server.notifications().get(0));
		assertEquals("0", ConfigInterface.getInstance().getEnbl());
		// ConnectionSplash is the one activity started during the check; the null that follows
		// rules out a second one.
		assertEquals(ConnectionSplash.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void installNotificationIsSentAndTheDailyLicenceAlarmFires() {
		storeConfiguration();
		// what an activation runs once it has stored the configuration
		CustomerFirstTimeInitializer.initialize();
		// initialize sends exactly one notification, expected with type "1" and value "1".
		waitFor(() -> server.notifications().size() == 1);
		assertEquals(notification("1", "1"), server.notifications().get(0));

		List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(
				(AlarmManager) ApplicationContext.get().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
		// Three alarms are scheduled. The daily licence alarm is the one repeating every
		// Utils.DAY; if several repeat daily, the earliest trigger is taken.
		assertEquals(3, alarms.size());
		ScheduledAlarm daily = null;
		for (ScheduledAlarm a : alarms)
			if (a.getIntervalMs() == Utils.DAY && (daily == null || a.getTriggerAtMs() < daily.getTriggerAtMs()))
				daily = a;
		try {
			// Sending its PendingIntent runs what the alarm would run at its time; a failure
			// becomes an AssertionError, so the test reports it.
			daily.operation.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The fired alarm leads to three licence requests and a second notification, the first
		// request carrying the stored serial.
		waitFor(() -> server.licenceRequests().size() == 3 && server.notifications().size() == 2);
		assertEquals(SERIAL, server.licenceRequests().get(0).get("DLID"));
		assertEquals("0", ConfigInterface.getInstance().getEnbl());
	}

	@Test
	public void bootStartsCoreServiceAndTheAppStartSetsTheAlarms() {
		storeConfiguration();
		Application app = RuntimeEnvironment.getApplication();
		// at boot the app starts over the stored configuration, then gets the broadcast
		app.onCreate();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		// resolveService maps the started intent to its component, so this holds whether the
		// intent names CoreService directly or only matches it.
		assertEquals(CoreService.class.getName(), app.getPackageManager().resolveService(service, 0).serviceInfo.name);
		// The same three alarms as after a first-time initialization.
		assertEquals(3, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	/** The configuration an activation would have stored: locked, serDom on the stand-in. */
	private void storeConfiguration() {
		ConfigInterface.getInstance().setDBConfiguration("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<configuration customerNumber=\"7\" version=\"1\"><general>"
				+ "<serial>" + SERIAL + "</serial><serDom>" + server.url() + "</serDom><enbl>0</enbl>"
				+ "<mainMode>0</mainMode><diversionMode>OFF</diversionMode>"
				+ "<callControl><server>127.0.0.1</server><port>2208</port><user></user><password></password></callControl>"
				+ "</general><globalSettings></globalSettings></configuration>");
		// initConfig must follow the store, so that getters such as getEnbl read the newly written
		// XML.
		ConfigInterface.getInstance().initConfig();
	}

	private static Map<String, String> notification(String type, String value) {
		// Map equality ignores order, so the comparison only needs the same four keys and values
		// as the form the server recorded.
		Map<String, String> form = new LinkedHashMap<>();
		form.put("DLID", SERIAL);
		form.put("type", type);
		form.put("value", value);
		form.put("deviceId", DEVICE_ID);
		return form;
	}
}
