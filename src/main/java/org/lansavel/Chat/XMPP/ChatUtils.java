/*
 * Shared helpers: null-or-empty string checks, case-insensitive bare-address comparison,
 * drawable-to-bitmap conversion, caller lookup from the stack, a mutable pair, and two background
 * runners. Runner queues values and executes them on new threads one batch at a time. LazyRunner
 * debounces: each run restarts a timer, so execute fires once after calls stop for the delay.
 */
package org.lansavel.Chat.XMPP;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;

public class ChatUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.equals("");
    }
    
    public static String failover(String s, String replacement) {
        return (ChatUtils.isNullOrEmpty(s)) ? replacement : s;
    }

    public static String caseInsensitiveBareAddress(String address) {
        String result = StringUtils.parseBareAddress(address);
        // Null or empty results are returned unchanged; only non-empty addresses are lowercased.
        return ChatUtils.isNullOrEmpty(result) ? result : result.toLowerCase();
    }

    /**
     * Two null or empty addresses count as equal; one empty and one not are unequal; otherwise the
     * bare parts are compared ignoring case.
     */
    public static boolean equalsCaseInsensitiveBareAddress(String x, String y) {
        return (ChatUtils.isNullOrEmpty(x)) ? ChatUtils.isNullOrEmpty(y)
                                            : ! ChatUtils.isNullOrEmpty(y) && (StringUtils.parseBareAddress(x).equalsIgnoreCase(StringUtils.parseBareAddress(y)));
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Width and height are at least 1, since a drawable without an intrinsic size reports -1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    
    public static String getCaller() {
        Exception exception;
        
        try {
            throw new Exception();
        }
        catch (Exception ex) {
            exception = ex;
        }
 
        // Index 0 is getCaller, index 1 the method calling it, so index 2 is whoever called that
        // method; for a shorter stack the result is null.
        final int entry  = 2;   // skip getCaller and its direct caller
        StackTraceElement[] stack = exception.getStackTrace();

        return entry < stack.length ? String.format("%s:%s", stack[entry].getFileName(), stack[entry].getLineNumber()) : null; 
    }

    public static class Pair<K, V> {
        public K key;
        public V value;

        public Pair(K _key, V _value) {
            key   = _key;
            value = _value;
        }

        public void set(K _key, V _value) {
            key   = _key;
            value = _value;
        }

        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * Each run queues its value and starts a thread that drains the whole queue, so a thread may
     * find it already emptied by another. Locking on the runner makes batches execute one at a
     * time.
     */
    public static abstract class Runner<T> {
        private final ArrayList<T> pending = new ArrayList<T>();
        
        public void run(T data) {
            synchronized(pending) {
                pending.add(data);
            }
            
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<T> runs;
                    synchronized (pending) {
                        runs = new ArrayList<T>(pending);
                        pending.clear();
                    }
                    
                    synchronized (Runner.this) {
                        for (T data : runs) {
                            execute(data);
                        }
                    }
                }
            });
            
            thread.start();
        }
        
        public abstract void execute(T data);
    }

    public static abstract class LazyRunner {
        protected Timer             lazyRunnerTimer = null;
        protected final Object      lazyRunnerSemaphore = new Object();
        protected int               lazyRunnerLazinessMillisec;
        protected LazyRunnerTask    lazyRunnerTask = null;

        public LazyRunner(int lazinessMillisec) {
            lazyRunnerLazinessMillisec = lazinessMillisec;
        }

        /**
         * Each call cancels the scheduled task and schedules a new one, so execute runs once, the
         * laziness delay after the last call.
         */
        public void run() {
            synchronized(lazyRunnerSemaphore) {
                if (lazyRunnerTimer == null) {
                    lazyRunnerTimer = new Timer();
                }
                else {
                    lazyRunnerTask.cancel();
                }

                lazyRunnerTask = new LazyRunnerTask();
                lazyRunnerTimer.schedule(lazyRunnerTask, lazyRunnerLazinessMillisec);
            }
        }

        public void cancel() {
            synchronized(lazyRunnerSemaphore) {
                if (lazyRunnerTimer != null) {
                    lazyRunnerTask.cancel();
                    lazyRunnerTimer.cancel();
                    lazyRunnerTimer = null;
                }
            }
        }

        protected abstract void execute();

        protected class LazyRunnerTask extends TimerTask {
            public void run() {
                synchronized(lazyRunnerSemaphore) {
                    // A task that was replaced or cancelled before firing does nothing; the
                    // current one drops the timer so the next run creates a fresh one.
                    if (lazyRunnerTimer == null || lazyRunnerTask != this) {
                        return;
                    }
                    lazyRunnerTimer.cancel();
                    lazyRunnerTimer = null;
                }
                
                // Runs outside the lock, so execute may itself call run or cancel.
                execute();
            }
        }
    }
}
