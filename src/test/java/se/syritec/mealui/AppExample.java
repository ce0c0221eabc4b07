package se.syritec.mealui;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ListView;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Map;

import menuapi.MenuApiStub;
import menuapi.MenuApiStub.School;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.syritec.mealui.widget.NextWidgetCompatActivity;
import se.syritec.mealui.widget.NextWidgetHelper;
import se.syritec.mealui.widget.NextWidgetProvider;
import se.syritec.mealui.widget.WidgetTest;

/**
 * Starts the app under Robolectric as its users meet it, against the menu API stand-in:
 * mvn -B test -Dtest=AppExample (the default test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
  @Test
  public void start() throws Exception {
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    DayOfWeek today = LocalDate.now().getDayOfWeek();
    MenuApiStub api = new MenuApiStub(Map.of(
        "101", new School("Birch School").day(today, null, "Pancakes", "Pea soup"),
        "202", new School("Cedar School").day(today, null, "Fish gratin", "Boiled potatoes")));
    System.setProperty("se.syritec.mealui.menuApi", api.address());
    Application app = RuntimeEnvironment.getApplication();

    // The app's React Native screens store two stations and read them back.
    ReactApplicationContext reactContext = new ReactApplicationContext(app);
    reactContext.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    SharedStorageModule storage = (SharedStorageModule) new SharedStoragePackage().createNativeModules(reactContext).get(0);
    storage.write("{\"selectedStation\":101,\"stations\":[{\"id\":101,\"name\":\"Birch School\"},{\"id\":202,\"name\":\"Cedar School\"}]}");
    storage.read(new PromiseImpl(args -> System.out.println("SharedStorage.read: " + args[0]),
        args -> System.out.println("SharedStorage.read failed: " + args[0])));

    // The launcher places the first widget, opens its setup screen and taps the second station.
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(app, NextWidgetProvider.class)));
    shadowOf(getMainLooper()).idle();
    int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NextWidgetProvider.class, R.layout.widget);
    Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    Activity setup = Robolectric.buildActivity(NextWidgetCompatActivity.class, configure).setup().get();
    ListView stations = setup.findViewById(R.id.widget_compat_list);
    shadowOf(stations).populateItems();
    shadowOf(stations).performItemClick(1);

    // The system delivers the broadcasts and runs the fetch and the main looper.
    for (int i = 0; i < 100 && NextWidgetHelper.getWidgetContent(app, id) == null; i++) {
      shadowOf(getMainLooper()).idle();
      Thread.sleep(100);
    }
    shadowOf(getMainLooper()).idle();

    System.out.println("Widget " + id + ":");
    for (String row : WidgetTest.rows(id)) {
      System.out.println("  " + row);
    }
    api.stop();
  }
}
