package org.lansavel.broadsoft.request;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import org.lansavel.util.MmxLog;
import org.xml.sax.InputSource;

public final class BsContext {

    private static final boolean LOCAL_LOGD = true;

    /**
     * Volatile so that the unsynchronized null checks in initialize and isInitialized see a
     * context set by another thread.
     */
    private static volatile Context sContext;

    /**
     * Ids are boxed Integers held weakly, so a cached text may be dropped and read again from the
     * resource. Every access synchronizes on this map.
     */
    private static Map<Integer, String> sResources = new WeakHashMap<Integer, String>();

    private BsContext() {
    }

    /**
     * Context Setter.
     * This method should be called before any resource is loaded.
     *
     * @param context valid Context
     */
    public static void initialize(Context context) {

        // Only the first context is kept, and later calls only log. The recheck inside the lock
        // stops two racing first calls from both assigning.
        if (sContext != null) {
            MmxLog.w("BsContext: initialize: already initialized");
        } else {
            synchronized (BsContext.class) {
                if (sContext == null) {
                    sContext = context;
                }
            }
        }
    }

    public static boolean isInitialized() {
        return sContext != null;
    }

    /**
     * Util method which loads raw resources. OCI commands are stored in resource files
     * and loaded at runtime; loaded texts are cached.
     *
     *
     * @param id R.* the desired resource id.
     * @return String that has been read from the file or null
     * if an I/O error occured
     */
    public static String getStringFromRes(final int id) {
        // Fails at once when initialize was never called, instead of returning null.
        if (sContext == null) {
            throw new IllegalStateException("initialize first");
        }
        synchronized (sResources) {
            String ret = sResources.get(id);
            if (ret == null) {
                try {
                    InputSource is2 = new InputSource(sContext.getResources().openRawResource(id));
                    InputStream is = is2.getByteStream();
                    try {
                        byte[] buf = new byte[is.available()];
                        is.read(buf);
                        ret = new String(buf);
                        sResources.put(id, ret);
                    } finally {
                        is.close();
                    }
                } catch(IOException e) {
                    // On I/O failure nothing is cached and null is returned, so the next call
                    // tries the read again.
                    e.printStackTrace();
                }
            }
            return ret;
        }
    }

    public static Context getContext() {
        return sContext;
    }
}
