/*
 * Robolectric tests of the widget: its setup screen, what it draws from saved content, where a tap
 * leads, and its provider lifecycle, plus static helpers that the other test classes import.
 * Placing a widget goes through the shadow AppWidgetManager and then settle. settle idles the main
 * looper and waits for the update receiver's pending result, since that work finishes
 * asynchronously. Each widget's station is kept in NextWidgetHelper's map, and the app's own
 * selection in MEAL_APP_DATA serves as the fallback.
 */
package se.syritec.mealui.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.syritec.mealui.R;
import se.syritec.mealui.data.Station;
import se.syritec.mealui.data.WidgetContent;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Two stations and no selection; in the setup list North is row 0 and South, id 22, is row 1.
     */
    public static final String TWO_STATIONS = "{\"selectedStation\":null,\"stations\":[{\"id\":11,\"name\":\"North\"},{\"id\":22,\"name\":\"South\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric's framework clock starts in 1970; content validity reads the JVM clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    public static void storeAppData(Context context, String json) {
        // commit writes synchronously, unlike apply, so the data is in place before the next step
        // reads it.
        context.getSharedPreferences("MEAL_APP_DATA", Context.MODE_PRIVATE).edit().putString("appData", json).commit();
    }

    /** Places a widget and lets the reload that its first update asks for run. */
    public static int placeWidget() throws Exception {
        // The widget's first update runs through the provider; with no saved content it asks for a
        // reload, which settle lets run.
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(NextWidgetProvider.class, R.layout.widget);
        settle();
        return id;
    }

    /** Runs the queued broadcasts and the main looper until the update receiver has finished its broadcast. */
    public static void settle() throws Exception {
        // Idling first delivers queued broadcasts, so the receiver may already hold a pending
        // result when it is checked.
        shadowOf(getMainLooper()).idle();
        Intent update = new Intent(NextWidgetBroadcastReceiver.ACTION_UPDATE);
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update)) {
            // Null for a receiver that has taken no broadcast, and then the wait is skipped.
            BroadcastReceiver.PendingResult pending = shadowOf(receiver).getOriginalPendingResult();
            // No idle follows the finish, so only what ran before it shows.
            for (int i = 0; pending != null && i < 500; i++) {
                // 500 steps of 10 ms cap the wait near five seconds; running out is not an error,
                // so a hung fetch shows up only as wrong rows.
                Thread.sleep(10);
                if (shadowOf(pending).getFuture().isDone()) {
                    break;
                }
                // Idling between checks lets whatever the receiver's work posts to the main looper
                // run while it is still going.
                shadowOf(getMainLooper()).idle();
            }
        }
    }

    public static void sendToProvider(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        // The explicit component makes the broadcast reach NextWidgetProvider, and idling delivers
        // it before the method returns.
        context.sendBroadcast(intent.setComponent(new ComponentName(context, NextWidgetProvider.class)));
        shadowOf(getMainLooper()).idle();
    }

    public static View widgetView(int appWidgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(appWidgetId);
    }

    /** The header and each row the widget shows. */
    public static List<String> rows(int appWidgetId) {
        ViewGroup widget = widgetView(appWidgetId).findViewById(R.id.widget);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < widget.getChildCount(); i++) {
            // Each child is cast to TextView, so a different view in the container would throw
            // here.
            rows.add(((TextView) widget.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    public static Station station(long id) {
        Station station = new Station();
        // Only the id is set; the name stays null.
        station.id = id;
        return station;
    }

    private boolean receiverEnabled() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NextWidgetBroadcastReceiver.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private boolean reloadBroadcast() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> NextWidgetBroadcastReceiver.ACTION_UPDATE.equals(i.getAction()));
    }

    /** The setup screen as the launcher opens it, for this widget id or with none. */
    private Activity openSetup(Integer appWidgetId) {
        Intent intent = new Intent(app, NextWidgetCompatActivity.class);
        if (appWidgetId != null) {
            // Without the cast the Integer would match putExtra's Serializable overload before
            // unboxing is tried, and the extra would not be stored as an int.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, (int) appWidgetId);
        }
        // setup runs create, start and resume, so anything the screen decides on opening has
        // already happened when it returns.
        return Robolectric.buildActivity(NextWidgetCompatActivity.class, intent).setup().get();
    }

    public static WidgetContent fresh(String title, String message, String... meals) {
        // Expires an hour (3,600,000 ms) after now, so the widget draws it instead of showing
        // loading.
        return new WidgetContent(title, message, new ArrayList<>(Arrays.asList(meals)), false, System.currentTimeMillis() + 3_600_000);
    }

    @Test
    public void setupScreenSavesTheTappedStationAndRedrawsTheWidget() throws Exception {
        storeAppData(app, TWO_STATIONS);
        int id = placeWidget();
        // Clears the broadcasts from placing the widget, so index 0 below is the update sent after
        // the tap.
        shadowOf(app).clearBroadcastIntents();
        Activity activity = openSetup(id);

        ListView list = activity.findViewById(R.id.widget_compat_list);
        shadowOf(list).populateItems();
        assertEquals("South", ((TextView) list.getChildAt(1)).getText().toString());
        // Tapping row 1 must store South's id 22 for this widget.
        shadowOf(list).performItemClick(1);

        assertEquals(22L, (long) NextWidgetHelper.getStationsMap(app).get(id));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(id, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    }

    @Test
    public void setupScreenPicksALoneStationAndFinishesWithoutAWidgetId() throws Exception {
        storeAppData(app, "{\"selectedStation\":null,\"stations\":[{\"id\":11,\"name\":\"North\"}]}");
        int id = placeWidget();
        Activity lone = openSetup(id);
        // With a single station the screen picks it on opening, without any tap.
        assertEquals(11L, (long) NextWidgetHelper.getStationsMap(app).get(id));
        assertEquals(Activity.RESULT_OK, shadowOf(lone).getResultCode());
        assertTrue(lone.isFinishing());

        Activity noId = openSetup(null);
        // Without a widget id the screen cancels and finishes at once.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
        assertTrue(noId.isFinishing());
    }

    @Test
    public void setupScreenWithoutStationsShowsADialogWhoseButtonFinishes() {
        // No app data is stored, so there are no stations and the screen shows a dialog instead of
        // finishing.
        Activity activity = openSetup(5);
        assertFalse(activity.isFinishing());

        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicking the negative button and idling runs its listener, which finishes with
        // RESULT_CANCELED and saves no station.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(NextWidgetHelper.getStationsMap(app).isEmpty());
    }

    @Test
    public void widgetShowsSavedContentAndOpensTheStationsMenuOnTap() throws Exception {
        int id = placeWidget();
        NextWidgetHelper.saveStation(app, id, station(22));
        NextWidgetHelper.saveWidgetContent(app, id, fresh("Hill School", "Note", "Fish", "Soup"));
        // Idling lets the redraw after saving run before the rows are read.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("Hill School", "Note", "Fish", "Soup"), rows(id));

        widgetView(id).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The tap opens an ACTION_VIEW intent whose URI host is the station id, 22 here.
        assertEquals("22", opened.getData().getHost());
    }

    @Test
    public void widgetWithoutOrWithExpiredContentShowsLoadingAndReloads() throws Exception {
        int id = placeWidget();
        List<String> loading = List.of(app.getString(R.string.app_name), app.getString(R.string.widget_loading));
        assertEquals(loading, rows(id));
        assertTrue(reloadBroadcast());

        // An expiry of 0 lies in the past, so the content counts as expired and the widget again
        // shows loading and asks for a reload.
        NextWidgetHelper.saveWidgetContent(app, id, new WidgetContent("Hill School", null, null, false, 0));
        shadowOf(app).clearBroadcastIntents();
        shadowOf(getMainLooper()).idle();
        assertEquals(loading, rows(id));
        assertTrue(reloadBroadcast());

        shadowOf(app).clearBroadcastIntents();
        // A tap on the loading widget sends ACTION_UPDATE as well.
        widgetView(id).performClick();
        assertTrue(reloadBroadcast());
    }

    @Test
    public void widgetWithoutItsOwnStationFallsBackToTheSelectedStation() throws Exception {
        int id = placeWidget();
        // -1 marks a widget with no station of its own.
        assertEquals(-1, NextWidgetHelper.getStationId(app, id));

        // The app's selection 22 is used for the tap while the widget has no station.
        storeAppData(app, "{\"selectedStation\":\"22\",\"stations\":[]}");
        NextWidgetHelper.saveWidgetContent(app, id, fresh("Hill School", null, "Fish"));
        shadowOf(getMainLooper()).idle();
        widgetView(id).performClick();
        assertEquals("22", shadowOf(app).getNextStartedActivity().getData().getHost());

        NextWidgetHelper.saveStation(app, id, station(11));
        // Once saved, the widget's own station wins over the selection: 11, not 22.
        assertEquals(11, NextWidgetHelper.getStationId(app, id));
    }

    @Test
    public void lifecycleEnablesTheReceiverDropsRemovedWidgetsAndDisablesWithTheAlarm() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The receiver starts disabled, and only ENABLED turns it on.
        assertFalse(receiverEnabled());
        sendToProvider(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertTrue(receiverEnabled());

        int kept = placeWidget();
        int removed = placeWidget();
        // With widgets placed, the next alarm is set for NextWidgetHelper's midnight time.
        assertEquals(NextWidgetHelper.getMidnightTime(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        NextWidgetHelper.saveStation(app, kept, station(11));
        NextWidgetHelper.saveStation(app, removed, station(22));
        NextWidgetHelper.saveWidgetContent(app, kept, fresh("Hill School", null, "Fish"));
        NextWidgetHelper.saveWidgetContent(app, removed, fresh("Hill School", null, "Fish"));

        // DELETED drops the content and the station entry of that widget only.
        sendToProvider(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));
        assertNull(NextWidgetHelper.getWidgetContent(app, removed));
        assertFalse(NextWidgetHelper.getStationsMap(app).containsKey(removed));
        assertEquals(11L, (long) NextWidgetHelper.getStationsMap(app).get(kept));

        // DISABLED turns the receiver off and cancels the alarm.
        sendToProvider(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(receiverEnabled());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
