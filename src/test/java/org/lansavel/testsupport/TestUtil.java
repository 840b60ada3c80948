package org.lansavel.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.ixmera.gen_i.R;
import org.lansavel.broadsoft.manager.McmPhoneStateListener;
import org.lansavel.customer.CustomerFirstTimeInitializer;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.lansavel.menu.AppState;
import org.lansavel.util.ApplicationContext;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Helpers the Robolectric tests share: waiting on the main looper, reading what a screen shows,
 * dropping the app's singletons between tests, and the base of the phone's provider stand-ins.
 */
public final class TestUtil {

    private TestUtil() {
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The message of the alert dialog on show, or null. */
    public static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Picks an item of MobileOffice's application mode dialog. */
    public static void chooseMode(Activity office, int item) {
        office.findViewById(R.id.ApplicationMode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether call monitoring listens to the phone's call state. */
    public static boolean watchesCalls() {
        TelephonyManager telephony = (TelephonyManager) ApplicationContext.get().getSystemService(Context.TELEPHONY_SERVICE);
        return shadowOf(telephony).getListener() == McmPhoneStateListener.getListener()
                && shadowOf(telephony).getEventFlags() == PhoneStateListener.LISTEN_CALL_STATE;
    }

    /** A new test is a new process for the app: the singletons (static field instance) an earlier test built are dropped. */
    public static void forget(Class<?>... types) {
        for (Class<?> type : types) {
            clear(type, "instance");
        }
    }

    public static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's Application as the tests start it (robolectric.properties): each test is a new process, so the
     * configuration singletons and the sync observers (screens) an earlier test left are dropped before the app's
     * own onCreate.
     */
    public static class NewProcess extends ApplicationContext {
        @Override
        public void onCreate() {
            forget(ConfigInterface.class, StorageHandler.class, AppState.class);
            try {
                Field observers = CustomerFirstTimeInitializer.class.getDeclaredField("mlist");
                observers.setAccessible(true);
                ((List<?>) observers.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** Base of the tests' stand-ins for the phone's providers: a subclass answers queries; nothing is stored unless it overrides insert. */
    public abstract static class FakeProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
