/*
 * Serves two roles. Its static methods load and schedule data for every configured widget, and as
 * an activity it is the configuration screen for a newly added widget. loadWidgetData reads the
 * widget-to-station map and starts one AsyncFetch per entry. renewAlarm and cancelAlarm manage one
 * repeating alarm whose broadcast reaches NextWidgetBroadcastReceiver. onCreate reads the widget
 * id and presets a cancelled result, then either saves the only station at once or lists all
 * stations so that a tap saves one through NextWidgetHelper.saveStation and returns RESULT_OK.
 */
package se.syritec.mealui.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import se.syritec.mealui.R;
import se.syritec.mealui.data.AppData;
import se.syritec.mealui.data.Station;

/**
 * Lets the user pick the station a newly added widget shows, and loads and schedules widget data.
 */
final public class NextWidgetCompatActivity extends AppCompatActivity {
    final private static String TAG = "WidgetActivity";

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries the extra; in that case
     * onCreate finishes at once.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public static void loadWidgetData(Context context) {
        // Each fetch runs on AsyncTask's executor and saves its result for its own widget id; an
        // empty map starts no fetch.
        final Map<Integer, Long> stationsMap = NextWidgetHelper.getStationsMap(context);

        for (Iterator<Integer> it = stationsMap.keySet().iterator(); it.hasNext(); ) {
            final int appWidgetId = it.next();
            final long menuId = stationsMap.get(appWidgetId);
            loadWidgetData(context, appWidgetId, menuId);
        }
    }

    private static void loadWidgetData(Context context, int appWidgetId, long menuId) {
        final String unexpectedError = context.getString(R.string.widget_unexpected_error);
        final String fetchFailed = context.getString(R.string.widget_fetch_failed);
        final String missingMenu = context.getString(R.string.widget_missing_menu);
        NextWidgetHelper.AsyncFetch asyncFetch = new NextWidgetHelper.AsyncFetch(context, appWidgetId);
        // AsyncFetch reads these by position: index 0 is the station id, 1 the non-200 text, 2 the
        // I/O failure text and 3 the missing-menu text. The id becomes a decimal string, so 42
        // becomes "42".
        asyncFetch.execute("" + menuId, unexpectedError, fetchFailed, missingMenu);
    }

    public static void renewAlarm(Context context) {
        // getMidnightTime gives the next local midnight on API 24 and later, and one minute past
        // the next UTC midnight on older versions.
        long time = NextWidgetHelper.getMidnightTime();
        Date date = new Date(time);
        DateFormat format = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' HH:mm:ss", Locale.getDefault());
        String formatted = format.format(date);
        Log.d(TAG, "createAlarm at: " + formatted);

        PendingIntent intent = NextWidgetBroadcastReceiver.getBroadcastIntent(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Removes any alarm already set for the same broadcast before the new start time is set.
        alarmManager.cancel(intent);
        // RTC does not wake the device, and an inexact repeat lets the system shift delivery, so
        // the alarm first fires near the computed midnight and then about once a day.
        alarmManager.setInexactRepeating(AlarmManager.RTC, time, AlarmManager.INTERVAL_DAY, intent);
    }

    public static void cancelAlarm(Context context) {
        Log.d(TAG, "cancelAlarm: ");
        // getBroadcastIntent builds an equal PendingIntent (same request code, component and
        // action), and cancel matches on that equality.
        PendingIntent alarmIntent = NextWidgetBroadcastReceiver.getBroadcastIntent(context);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /*
    * *********************
    * UI methods
    * *********************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_compat);

        // Find the widget id from the intent.
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        final Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Setting RESULT_CANCELED first means every exit except selectStation, including back or
        // the error dialog, tells the launcher that configuration did not complete.
        setResult(RESULT_CANCELED, resultValue);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        final AppData appData = NextWidgetHelper.getAppData(this);
        // When no app data is stored, getAppData parses a default with an empty stations array, so
        // that case also shows the error.
        if (appData == null || appData.stations == null || appData.stations.length < 1) {
            showErrorAlert();
            return;
        }

        final ArrayList<Station> stations = new ArrayList<>(Arrays.asList(appData.stations));
        // With exactly one station there is nothing to choose, so it is saved without showing the
        // list.
        if (stations.size() == 1) {
            selectStation(stations.get(0));
            return;
        }

        final StationOptionsAdapter adapter = new StationOptionsAdapter(this, stations);
        ListView listView = findViewById(R.id.widget_compat_list);
        listView.setAdapter(adapter);
        // The listener indexes the same list the adapter shows, so a click position maps straight
        // to its station.
        listView.setOnItemClickListener((parent, view, position, id) -> selectStation(stations.get(position)));
    }

    private void showErrorAlert() {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.widget_config_error)
                .setNegativeButton(R.string.widget_dialog_ok, (d, which) -> finish())
                .create();
        dialog.show();
    }

    private void selectStation(Station station) {
        // saveStation stores the mapping and broadcasts an update for this widget before the
        // activity returns its result.
        NextWidgetHelper.saveStation(this, appWidgetId, station);

        // The launcher reads the configured widget's id from the result.
        Intent resultValue = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Resource 0 is passed to the superclass because getView inflates the row layout itself.
     */
    private static class StationOptionsAdapter extends ArrayAdapter<Station> {
        public StationOptionsAdapter(Context context, ArrayList<Station> stations) {
            super(context, 0, stations);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            final Station station = getItem(position);
            // Reuses a recycled row when the list supplies one and inflates a new row only when it
            // does not.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.widget_compat_row, parent, false);
            }
            // Lookup view for data population
            TextView option = convertView.findViewById(R.id.widget_compat_row);
            // Populate the data into the template view using the data object
            option.setText(station.name);
            // Return the completed view to render on screen
            return convertView;
        }
    }
}
