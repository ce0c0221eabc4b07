/*
 * Robolectric tests that run the widget's menu fetch against MenuApiStub, a local HTTP server that
 * the se.syritec.mealui.menuApi system property points to. They check the rows each widget ends
 * with. setUp builds four schools: one with meals today, one with a reason today, one with an
 * empty day today, and one with an entry for every day but today. tearDown stops the server.
 * reload places widgets, saves their stations, enables the provider and sends the receiver's
 * ACTION_UPDATE, then settles.
 */
package se.syritec.mealui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.syritec.mealui.widget.WidgetTest.placeWidget;
import static se.syritec.mealui.widget.WidgetTest.rows;
import static se.syritec.mealui.widget.WidgetTest.sendToProvider;
import static se.syritec.mealui.widget.WidgetTest.settle;
import static se.syritec.mealui.widget.WidgetTest.station;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;

import java.net.ServerSocket;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import menuapi.MenuApiStub;
import menuapi.MenuApiStub.School;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.syritec.mealui.R;

@RunWith(RobolectricTestRunner.class)
public class MenuFetchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DayOfWeek today = LocalDate.now().getDayOfWeek();
    private MenuApiStub api;

    @Before
    public void setUp() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        School secondWeek = new School("Vale School");
        for (DayOfWeek day : DayOfWeek.values()) {
            // Vale School gets no entry for today, which sends the widget to a later week.
            if (day != today) {
                secondWeek.day(day, null, "Meal of " + day);
            }
        }
        api = new MenuApiStub(Map.of(
                "1", new School("Hill School").day(today, null, "Fish", "Soup"),
                "2", new School("Lake School").day(today, "Study day"),
                "3", new School("Moss School").day(today, null),
                "4", secondWeek));
        System.setProperty("se.syritec.mealui.menuApi", api.address());
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** Widgets for these stations, then the receiver's ACTION_UPDATE, as the alarm or a tap sends it. */
    private int[] reload(long... stations) throws Exception {
        int[] ids = new int[stations.length];
        for (int i = 0; i < stations.length; i++) {
            ids[i] = placeWidget();
            NextWidgetHelper.saveStation(app, ids[i], station(stations[i]));
        }
        // ENABLED switches the update receiver on, so the ACTION_UPDATE that follows is delivered.
        sendToProvider(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        app.sendBroadcast(new Intent(NextWidgetBroadcastReceiver.ACTION_UPDATE).setComponent(new ComponentName(app, NextWidgetBroadcastReceiver.class)));
        settle();
        return ids;
    }

    @Test
    public void reloadFetchesTheMenuAndTheWidgetShowsTodaysMeals() throws Exception {
        int id = reload(1)[0];
        assertEquals(List.of("Hill School", "Fish", "Soup"), rows(id));
    }

    @Test
    public void menuShowsTheReasonTheMissingMenuTextOrTheSecondWeeksFirstDay() throws Exception {
        int[] ids = reload(2, 3, 4);
        assertEquals(List.of("Lake School", "Study day"), rows(ids[0]));
        assertEquals(List.of("Moss School", app.getString(R.string.widget_missing_menu)), rows(ids[1]));
        // Vale School skips today, so the widget shows the first served day of the next week. That
        // is Monday, or Tuesday when today is Monday, because Monday then has no entry.
        DayOfWeek first = today == DayOfWeek.MONDAY ? DayOfWeek.TUESDAY : DayOfWeek.MONDAY;
        assertEquals(List.of("Vale School", "Meal of " + first), rows(ids[2]));
    }

    @Test
    public void errorsShowTheirTextAndReloadOnTap() throws Exception {
        // School 99 is not in the map, so MenuApiStub answers 404 and the widget shows the
        // unexpected error text under the app name.
        int unknown = reload(99)[0];
        assertEquals(List.of(app.getString(R.string.app_name), app.getString(R.string.widget_unexpected_error)), rows(unknown));
        shadowOf(app).clearBroadcastIntents();
        WidgetTest.widgetView(unknown).performClick();
        // Tapping an error widget sends ACTION_UPDATE, that is, a reload.
        assertEquals(NextWidgetBroadcastReceiver.ACTION_UPDATE, shadowOf(app).getBroadcastIntents().get(0).getAction());

        int port;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // next fetch fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("se.syritec.mealui.menuApi", "http://127.0.0.1:" + port);
        // settle delivers the reload queued by the tap, which now meets the closed port and leaves
        // the fetch-failed text.
        settle();
        assertEquals(List.of(app.getString(R.string.app_name), app.getString(R.string.widget_fetch_failed)), rows(unknown));
    }
}
