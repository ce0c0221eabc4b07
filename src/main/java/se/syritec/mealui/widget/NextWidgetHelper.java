/*
 * Keeps one SharedPreferences file for the app and its widgets. The file holds the stored app data
 * JSON, a JSON map from widget id to station id, and one serialized WidgetContent per widget id.
 * AsyncFetch downloads the menu for a station, parseResponse turns the matching day into a
 * WidgetContent, and onPostExecute saves it. Each save then broadcasts ACTION_APPWIDGET_UPDATE for
 * that widget, so NextWidgetProvider redraws from the stored content. getMidnightTime supplies
 * both the content expiry and the alarm start time.
 */
package se.syritec.mealui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.Calendar;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import se.syritec.mealui.data.AppData;
import se.syritec.mealui.data.Menu;
import se.syritec.mealui.data.Station;
import se.syritec.mealui.data.WidgetContent;

/**
 * Loads widget data and reads and writes the stored widget and app data.
 */
public class NextWidgetHelper {
    final private static String TAG = "WidgetHelper";

    final private static String KEY_SHARED_PREFS = "MEAL_APP_DATA";
    /**
     * Holds the widget-to-station map as Gson JSON; Gson writes the Integer keys as strings, as in
     * {"7":1234}.
     */
    final private static String KEY_STATION_CONFIG = "widgetStationConfig";
    /**
     * Read by getStationId and getAppData and parsed into AppData.
     */
    final private static String KEY_APP_DATA = "appData";
    /**
     * Suffixed with the widget id, so widget 7 stores its content under widgetContent_7.
     */
    final private static String KEY_WIDGET_CONTENT = "widgetContent_";

    /*
    * *********************
    * Widget data
    * *********************/

    private static WidgetContent parseResponse(String response, String[] texts) {
        // Expects school, weeks and each week's days in the JSON; Gson leaves absent ones null,
        // and the dereferences below then throw.
        final Menu menu = new Gson().fromJson(response, Menu.class);

        final String title = menu.school.name;
        final String missingMenu = texts[3];
        WidgetContent result;

        // Scans the weeks in order and returns at the first day that counts as today, so at most
        // one day is used; if no day matches it returns null, and onPostExecute saves nothing.
        for (int w = 0, lenW = menu.weeks.length; w < lenW; w++) {
            final Menu.Week week = menu.weeks[w];
            for (int d = 0, lenD = week.days.length; d < lenD; d++) {
                final Menu.Day day = week.days[d];

                // day.date is in seconds, and isToday compares the result with the device's
                // current local date.
                boolean isToday = DateUtils.isToday(day.date * 1000L);
                // Any day of the second week is treated as today.
                if (w == 1) {
                    isToday = true;
                }

                if (!isToday) {
                    continue;
                }

                // Content expires at the next midnight, so the first onUpdate after that time
                // refetches.
                long validUntil = NextWidgetHelper.getMidnightTime();

                // Parsed content is not reloadable, so a tap opens the station's menu instead of
                // refetching.
                Boolean reloadable = false;
                // No menu for today yet
                if (day.meals == null && day.reason == null) {
                    return new WidgetContent(title, missingMenu, null, reloadable, validUntil);
                    // Has a menu
                } else if (!(day.meals == null || day.meals.length == 0) || day.reason == null) {
                    ArrayList<String> mealStrings = new ArrayList<>();
                    for (Menu.Meal meal : day.meals) {
                        mealStrings.add(meal.name);
                    }
                    result = new WidgetContent(title, null, mealStrings, reloadable, validUntil);

                    // No meal for today
                } else {
                    result = new WidgetContent(title, day.reason, null, reloadable, validUntil);
                }
                return result;
            }
        }
        return null;
    }

    /*
    * *********************
    * Config data
    * *********************/

    public static void saveStation(Context context, int appWidgetId, Station station) {
        // Save json station config
        final Map<Integer, Long> stationsMap = getStationsMap(context);
        // Overwrites any earlier station for this widget id; the map is read fresh first, so other
        // widgets' entries are kept.
        stationsMap.put(appWidgetId, station.id);
        final Gson gson = new GsonBuilder().create();
        final String json = gson.toJson(stationsMap);
        final SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_STATION_CONFIG, json);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value, so the broadcast below reads it.
        editor.apply();

        // Send an initial update broadcast to let widget respond
        sendUpdateBroadcast(context, appWidgetId);
    }

    /*
    * *********************
    * Selected Station data
    * *********************/

    public static long getStationId(Context context, int appWidgetId) {
        // Try to use the client stored station data
        final Long siteId = getStationsMap(context).get(appWidgetId);
        // Falls back to the app's selected station when this widget has no saved mapping, and to
        // -1 when neither exists.
        if (siteId != null) {
            return siteId;
        }

        final SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs.contains(KEY_APP_DATA)) {
            // contains has already checked the key, so the stored string is what gets parsed here.
            final String jsonData = prefs.getString(KEY_APP_DATA, "{\"selectedStation\":null,\"stations\":[]}");
            final AppData appData = new Gson().fromJson(jsonData, AppData.class);
            if (appData.selectedStation != null) {
                // selectedStation is stored as a string, so "1234" gives 1234; a non-numeric value
                // throws NumberFormatException.
                return Long.parseLong(appData.selectedStation);
            }
        }

        // -1 stands for no known station for this widget.
        return -1;
    }

    /*
    * *********************
    * Widget content
    * *********************/

    public static void saveWidgetContent(Context context, int appWidgetId, WidgetContent content) {
        Log.d(TAG, "saveWidgetContent: " + content);
        final SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        final String key = KEY_WIDGET_CONTENT + appWidgetId;
        // Gson writes every field, including validUntil, so getWidgetContent restores the expiry
        // too.
        String json = new Gson().toJson(content);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, json);
        editor.apply();

        // Send an initial update broadcast to let widget respond
        sendUpdateBroadcast(context, appWidgetId);
    }

    public static WidgetContent getWidgetContent(Context context, int appWidgetId) {
        final SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        final String key = KEY_WIDGET_CONTENT + appWidgetId;

        // Null for a widget that was never saved or has been deleted; onUpdate treats that like
        // expired content and shows a loading row.
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        final WidgetContent content = new Gson().fromJson(json, WidgetContent.class);
        Log.d(TAG, "getWidgetContent: " + content);
        return content;
    }

    public static void deleteWidgetsData(Context context, int[] deletedAppWidgetIds, int[] appWidgetIds) {

        // The content removals and the rewritten map go through one editor, so a single apply
        // stores them together.
        SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Delete WidgetContents
        for (int appWidgetId : deletedAppWidgetIds) {
            final String key = KEY_WIDGET_CONTENT + appWidgetId;
            editor.remove(key);
        }

        // Save only the appWidgetIds that are left
        Map<Integer, Long> stationsMap = getStationsMap(context);
        // Rebuilds the map from the ids the widget manager still reports, instead of editing the
        // old map, so entries for ids the manager no longer lists are dropped.
        Map<Integer, Long> remaining = new HashMap<>();

        for (int appWidgetId : appWidgetIds) {
            final Long siteId = stationsMap.get(appWidgetId);
            remaining.put(appWidgetId, siteId);
        }
        // Deleted ids are removed even when appWidgetIds still contains them.
        for (int appWidgetId : deletedAppWidgetIds) {
            remaining.remove(appWidgetId);
        }

        Gson gson = new GsonBuilder().create();
        final String json = gson.toJson(remaining);
        editor.putString(KEY_STATION_CONFIG, json);
        editor.apply();
    }

    public static Map<Integer, Long> getStationsMap(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        // TypeToken keeps the generic type so that Gson builds Integer keys and Long values; plain
        // Map.class would give String keys and Double values.
        final Type type = new TypeToken<Map<Integer, Long>>() {
        }.getType();
        // An absent map parses from "{}" to an empty map, so callers can iterate over it or put
        // into it without a null check.
        final String map = prefs.getString(KEY_STATION_CONFIG, "{}");
        return new Gson().fromJson(map, type);
    }

    /*
    * *********************
    * App data strings
    * *********************/

    public static AppData getAppData(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
        // With no stored data, the default yields an AppData with a null selection and an empty
        // stations array.
        final String jsonData = prefs.getString(KEY_APP_DATA, "{\"selectedStation\":null,\"stations\":[]}");
        return new Gson().fromJson(jsonData, AppData.class);
    }

    public static void sendUpdateBroadcast(Context context, int appWidgetId) {
        Log.d(TAG, "sendUpdateBroadcast: " + appWidgetId);
        // Targets NextWidgetProvider explicitly, so only this app's provider receives the update,
        // and only for the single id passed in.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, NextWidgetProvider.class);
        int[] appWidgetIds = {appWidgetId};
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        context.sendBroadcast(intent);
    }

    public static long getMidnightTime() {
        // On API 24 and later, the ICU Calendar works in local time: it takes tomorrow's date and
        // zeroes the clock, so 21:30 on the 5th yields 00:00:00.000 on the 6th.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Calendar midnight = Calendar.getInstance();
            midnight.add(Calendar.DAY_OF_MONTH, 1);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            return midnight.getTimeInMillis();
        }

        // Older versions cut days on epoch-day boundaries, which fall at UTC midnight: the
        // remainder mod 86,400,000 ms is subtracted and one day is added.
        long currentTime = new Date().getTime();
        Date midnight = new Date(currentTime - (currentTime % DateUtils.DAY_IN_MILLIS));
        midnight = new Date(midnight.getTime() + TimeUnit.DAYS.toMillis(1));
        long millis = midnight.getTime();
        // An extra minute past midnight
        return millis + DateUtils.MINUTE_IN_MILLIS;
    }

    /*
    * *********************
    * Async Downloader
    * *********************/

    public static class AsyncFetch extends AsyncTask<String, Void, WidgetContent> {
        /**
         * Kept for onPostExecute, which saves the result and broadcasts for appWidgetId.
         */
        private final Context context;
        private final int appWidgetId;

        public AsyncFetch(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        protected WidgetContent doInBackground(String[] texts) {

            // Client credentials for the menu API
            String API_KEY = "YOUR_CLIENT_KEY";
            String API_VER = "YOUR_CLIENT_VERSION";

            // A null id returns null, and onPostExecute then leaves the stored content as it is.
            final String site = texts[0];
            Log.d(TAG, "doInBackground: fetch menu for:" + site);
            if (site == null) {
                return null;
            }

            try {

                // %s takes the station id; parseResponse looks at most at the second returned
                // week. The system property se.syritec.mealui.menuApi sets scheme, host and port.
                String urlStr = String.format(System.getProperty("se.syritec.mealui.menuApi", "https://skolmaten.se") + "/api/3/menu/?school=%s&limit=2&offset=0", site);
                // A malformed value in the system property makes new URL throw
                // MalformedURLException, an IOException, so it ends in the fetch-failed content.
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Client", API_KEY);
                conn.setRequestProperty("ClientVersion", API_VER);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try {
                    // getResponseCode sends the request; any status other than 200 yields the text
                    // from texts[1].
                    if (conn.getResponseCode() != 200) {
                        // Reloadable and valid until midnight, so the text shows and a tap tries
                        // again; expired content would make onUpdate refetch at once, without end.
                        return new WidgetContent(null, texts[1], null, true, getMidnightTime());
                    }

                    InputStream is = new BufferedInputStream(conn.getInputStream());

                    // Decodes with the platform default charset, which on Android is UTF-8; the
                    // appended newlines do not affect JSON parsing.
                    BufferedReader r = new BufferedReader(new InputStreamReader(is));
                    StringBuilder total = new StringBuilder();
                    for (String line; (line = r.readLine()) != null; ) {
                        total.append(line).append('\n');
                    }

                    return parseResponse(total.toString(), texts);
                } finally {
                    // Runs on every way out of the inner block, including the early returns and a
                    // thrown exception.
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Network and read failures give the text from texts[2], reloadable and valid
                // until midnight like the non-200 case.
                return new WidgetContent(null, texts[2], null, true, getMidnightTime());
            }
        }

        /**
         * Runs on the main thread after doInBackground, so the save and the update broadcast
         * happen there.
         */
        @Override
        protected void onPostExecute(WidgetContent result) {
            Log.d(TAG, "onPostExecute: " + result);
            // Null means no day matched or no station was given; nothing is saved, so the widget
            // keeps whatever content was stored before.
            if (result == null) {
                return;
            }

            // Save the content as a string
            saveWidgetContent(context, appWidgetId, result);
        }
    }
}
