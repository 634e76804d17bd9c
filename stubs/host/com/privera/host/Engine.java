/*
 * Stand-in for the native engine (libhorque with FMOD), which is not rebuilt here: a Robolectric shadow of
 * NativeBindings that records every call into the engine, in order, one line a call, and answers the engine's
 * queries from what a run or test sets (consumable SKUs, dev server).
 */
package com.privera.host;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import com.privera.android.horque.NativeBindings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(NativeBindings.class)
public class Engine {
    public static final Set<String> consumableSkus = new HashSet<>();
    public static volatile boolean devServer = false;

    private static final List<String> calls = new ArrayList<>();
    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static final AtomicInteger running = new AtomicInteger();

    /** Clears the record and the settings, and routes AsyncTask work through a pool that settle() can wait for. */
    public static void reset() {
        synchronized (calls) {
            calls.clear();
        }
        consumableSkus.clear();
        devServer = false;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** Runs the main looper's due tasks until it and the AsyncTask work are idle. */
    public static void settle() {
        for (int quiet = 0, i = 0; quiet < 3 && i < 2000; i++) {
            shadowMainLooper().idle();
            quiet = (running.get() == 0 && shadowMainLooper().isIdle()) ? quiet + 1 : 0;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void record(String call, Object... args) {
        StringBuilder line = new StringBuilder(call);
        for (Object arg : args) {
            line.append(' ').append(arg instanceof byte[] ? new String((byte[]) arg).replace("\0", "\\0") : arg);
        }
        synchronized (calls) {
            calls.add(line.toString());
        }
    }

    @Implementation
    protected static void SendNativeMessage(String what, Object... args) {
        Object[] line = new Object[args.length + 1];
        line[0] = what;
        System.arraycopy(args, 0, line, 1, args.length);
        record("SendNativeMessage", line);
    }

    @Implementation
    protected static void PostNativeResult(boolean result) {
        record("PostNativeResult", result);
    }

    @Implementation
    protected static void PostNativeResult(int result) {
        record("PostNativeResult", result);
    }

    @Implementation
    protected static void PostNativeResult(String result) {
        record("PostNativeResult", result);
    }

    @Implementation
    protected static boolean IsConsumable(String sku) {
        return consumableSkus.contains(sku);
    }

    @Implementation
    protected static boolean IsDevServer() {
        return devServer;
    }

    @Implementation
    protected static void GoogleGameServicesSignedIn(String playerId, String playerName) {
        record("GoogleGameServicesSignedIn", playerId, playerName);
    }

    @Implementation
    protected static void GoogleGameServicesSignedOut() {
        record("GoogleGameServicesSignedOut");
    }
}
