/*
 * Stand-in for the support library's android.support.v4.content.LocalBroadcastManager, which no
 * reachable registry serves: delivers broadcasts within the process to the receivers registered
 * here whose filter matches, on the main thread. Called members only.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // One manager per application: a new application (as each Robolectric test makes) gets a new one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(registration -> registration.receiver == receiver);
        }
    }

    /** Returns whether any registered receiver matched; delivery happens later on the main thread. */
    public boolean sendBroadcast(Intent intent) {
        final List<Registration> matching = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matching.add(registration);
                }
            }
        }
        if (matching.isEmpty()) {
            return false;
        }
        // Receivers get a copy, so later changes to the caller's intent do not reach them; the
        // library hands on the intent itself.
        final Intent delivered = new Intent(intent);
        mainHandler.post(() -> {
            for (Registration registration : matching) {
                boolean stillRegistered;
                synchronized (registrations) {
                    stillRegistered = registrations.contains(registration);
                }
                if (stillRegistered) {
                    registration.receiver.onReceive(context, delivered);
                }
            }
        });
        return true;
    }
}
