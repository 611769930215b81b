/*
 * Registers a broadcast receiver. On API 33 and later the flags are passed through; on older
 * releases they are dropped and the two-argument registration is used.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public final class ContextHelper {
    private ContextHelper() {
    }

    /** Receiver flags exist from API 33 on. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, flags);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
