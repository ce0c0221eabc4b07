package se.syritec.mealui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;

import se.syritec.mealui.R;
import se.syritec.mealui.data.WidgetContent;

/**
 * Renders the meal widgets and keeps the update receiver and alarm in step with them.
 */
public class NextWidgetProvider extends AppWidgetProvider {
    final private static String TAG = "WidgetProvider";

    /**
     * Rebuilds the whole widget: header, optional message, one row per meal and a click action.
     */
    private static void renderContent(Context context, int appWidgetId, WidgetContent result, long siteId) {
        if (context == null) {
            return;
        }
        final String pkg = context.getPackageName();

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(pkg, R.layout.widget);
        // Empties the container so only the rows added below appear.
        views.removeAllViews(R.id.widget);

        // Error and loading content have no title, so the app name is shown instead.
        final String title = result.title != null ? result.title : context.getString(R.string.app_name);
        RemoteViews header = new RemoteViews(pkg, R.layout.widget_header);
        header.setTextViewText(R.id.widget_header, title);
        views.addView(R.id.widget, header);

        // Had a message to show regarding today's menu
        if (result.message != null) {
            RemoteViews messageRow = new RemoteViews(pkg, R.layout.widget_row);
            messageRow.setTextViewText(R.id.widget_row, result.message);
            views.addView(R.id.widget, messageRow);
        }

        // Show any meal for today
        if (result.meals != null) {
            for (String meal : result.meals) {
                RemoteViews mealRow = new RemoteViews(pkg, R.layout.widget_row);
                mealRow.setTextViewText(R.id.widget_row, meal);
                views.addView(R.id.widget, mealRow);
            }
        }

        // Loading and error content reload on tap; fetched content opens the station's menu.
        if (result.reloadable) {
            views.setOnClickPendingIntent(R.id.widget, NextWidgetBroadcastReceiver.getBroadcastIntent(context));
        } else {
            // Open the station's menu on click
            final PendingIntent intent;
            try {
                // siteId is -1 when no station is known, giving a URI that ends in -1.
                final String uri = "skolmaten://" + siteId;
                final Intent implicit = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                int flags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags = PendingIntent.FLAG_IMMUTABLE;
                }
                // Intents that differ only by data URI are still distinct, so each station keeps
                // its own PendingIntent despite request code 0.
                intent = PendingIntent.getActivity(context, 0, implicit, flags);
                views.setOnClickPendingIntent(R.id.widget, intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Instruct the widget manager to update the widget
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    /*
     * Overrides
     */

    /**
     * Called when the first widget instance of this provider is added.
     *
     * @param context Context
     */
    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled: ");
        // Enables the update receiver, which onDisabled turns off once no widget remains.
        ComponentName name = new ComponentName(context, NextWidgetBroadcastReceiver.class);
        final PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Called in response to the ACTION_APPWIDGET_UPDATE broadcast.
     *
     * @param context          The context
     * @param appWidgetManager Manager for all widget instances of this provider
     * @param appWidgetIds     Instances of this provider to render
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate: " + Arrays.toString(appWidgetIds));

        // Update each of the widgets
        boolean upToDate = true;
        for (int appWidgetId : appWidgetIds) {

            // Parsed data
            final long siteId = NextWidgetHelper.getStationId(context, appWidgetId);

            WidgetContent result = NextWidgetHelper.getWidgetContent(context, appWidgetId);
            if (result == null || result.hasExpired()) {
                upToDate = false;
                final String loading = context.getString(R.string.widget_loading);
                // validUntil 0 keeps this expired, so later updates keep asking for a reload until
                // real content is saved.
                result = new WidgetContent(null, loading, null, true, 0);
            }
            renderContent(context, appWidgetId, result, siteId);
        }

        // Re-arms the midnight alarm on every update; renewAlarm cancels the old one first, so
        // alarms do not pile up.
        NextWidgetCompatActivity.renewAlarm(context);

        if (!upToDate) {
            PendingIntent intent = NextWidgetBroadcastReceiver.getBroadcastIntent(context);
            try {
                // The same broadcast the alarm sends, which reloads every configured widget, not
                // only these ids.
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "Could not broadcast a refresh: ", e);
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] deletedAppWidgetIds) {
        Log.d(TAG, "onDeleted: " + Arrays.toString(deletedAppWidgetIds));

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, NextWidgetProvider.class);
        // Ids still registered for this provider; the station map keeps only these.
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        NextWidgetHelper.deleteWidgetsData(context, deletedAppWidgetIds, appWidgetIds);
    }

    /**
     * Called when the last widget instance of this provider is removed.
     *
     * @param context Context
     */
    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled: ");
        // Disable the receiver if all widgets are removed
        ComponentName name = new ComponentName(context, NextWidgetBroadcastReceiver.class);
        final PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the process running while the receiver is disabled.
        pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // Cancel any repeating alarms if all widgets are removed
        NextWidgetCompatActivity.cancelAlarm(context);
    }
}
