package se.syritec.mealui.widget;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Receives intents relevant for reloading widgets data and forwards the request to NextWidgetCompatActivity.
 */
public class NextWidgetBroadcastReceiver extends BroadcastReceiver {
    final private static String TAG = "BroadcastReceiver";

    @SuppressWarnings("WeakerAccess")
    final public static String ACTION_UPDATE = "se.syritec.mealui.widget.action.UPDATE";

    /**
     * Loads run off the main thread, which onReceive would otherwise block. The system makes a
     * receiver per broadcast, so all of them share this one thread.
     */
    final private static Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    public static PendingIntent getBroadcastIntent(Context context) {
        Intent intent = new Intent(context, NextWidgetBroadcastReceiver.class);
        intent.setAction(NextWidgetBroadcastReceiver.ACTION_UPDATE);

        // The fixed request code 1, action and target give every caller the same PendingIntent, so
        // cancel in renewAlarm and cancelAlarm matches the alarm and click intents made here.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from Android 6.0; nothing fills in this intent later.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getBroadcast(context, 1, intent, flags);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "onReceive: action=" + action);
        if (action == null) {
            return;
        }
        switch (action) {
            // Reload on the alarm or a widget tap, and whenever the clock, time zone or date may
            // have moved, including after boot.
            case NextWidgetBroadcastReceiver.ACTION_UPDATE:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_DATE_CHANGED:
            case Intent.ACTION_BOOT_COMPLETED:
                // goAsync keeps the broadcast alive past onReceive; finish must run even if
                // loading throws, hence the finally. The fetches run in turn on AsyncTask's default
                // executor and save on the main thread, so finish is queued behind them on both.
                final PendingResult result = goAsync();
                backgroundExecutor.execute(() -> {
                    try {
                        NextWidgetCompatActivity.loadWidgetData(context);
                    } finally {
                        AsyncTask.execute(() -> new Handler(Looper.getMainLooper()).post(result::finish));
                    }
                });
                break;
        }
    }
}
