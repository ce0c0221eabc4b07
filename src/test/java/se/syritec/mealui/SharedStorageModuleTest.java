/*
 * Robolectric tests of the shared storage module as React Native gets it from
 * SharedStoragePackage. A write lands in the MEAL_APP_DATA preferences under appData and, with a
 * current activity, sends a widget update broadcast. A read resolves the stored JSON. Without
 * stored JSON it migrates serialized files from the pod-SE-app directory, and with neither it
 * resolves null. The shared WidgetTest helpers follow a written selection through to the widget's
 * tap.
 */
package se.syritec.mealui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.syritec.mealui.widget.WidgetTest.TWO_STATIONS;
import static se.syritec.mealui.widget.WidgetTest.fresh;
import static se.syritec.mealui.widget.WidgetTest.placeWidget;
import static se.syritec.mealui.widget.WidgetTest.settle;
import static se.syritec.mealui.widget.WidgetTest.storeAppData;
import static se.syritec.mealui.widget.WidgetTest.widgetView;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.syritec.mealkit.HouseReference;
import se.syritec.mealui.widget.NextWidgetHelper;
import se.syritec.mealui.widget.NextWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class SharedStorageModuleTest {
  /**
   * The JSON expected from the legacy files written below: houses 3 North and 7 South, with the
   * stored selection 1 coming out as 7, the id of the second house.
   */
  private static final String LEGACY = "{\"selectedStation\":7,\"stations\":[{\"id\":3,\"name\":\"North\"},{\"id\":7,\"name\":\"South\"}]}";

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
  }

  /** The module as React Native gets it from the package, with the given current activity. */
  private SharedStorageModule module(Activity current) {
    ReactApplicationContext reactContext = new ReactApplicationContext(app);
    // Without onHostResume the context has no current activity, which is how the write test checks
    // that only storage happens.
    if (current != null) {
      reactContext.onHostResume(current);
    }
    return (SharedStorageModule) new SharedStoragePackage().createNativeModules(reactContext).get(0);
  }

  private static Object read(SharedStorageModule module) {
    // The placeholder stays if the promise never settles, and a rejection stores the whole
    // argument array, so either case fails the equality checks.
    Object[] resolved = {"unresolved"};
    module.read(new PromiseImpl(args -> resolved[0] = args[0], args -> resolved[0] = args));
    return resolved[0];
  }

  private String stored() {
    return app.getSharedPreferences("MEAL_APP_DATA", Context.MODE_PRIVATE).getString("appData", null);
  }

  private void writeLegacyFile(String name, Object value) throws IOException {
    // No separator is added, so the name is appended straight onto the directory's own name, which
    // gives a sibling file rather than one inside the directory.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(app.getDir("pod-SE-app", 0).getPath() + name))) {
      out.writeObject(value);
    }
  }

  private void writeLegacyHouses() throws IOException {
    ArrayList<HouseReference> houses = new ArrayList<>(List.of(new HouseReference("3", "North"), new HouseReference("7", "South")));
    writeLegacyFile("houses", houses);
  }

  @Test
  public void mainApplicationHandsSharedStorageToReactNative() throws Exception {
    // onCreate can't run on the JVM (README); the host's package list is what it hands on.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    // getPackages is protected in ReactNativeHost, so the test reaches the list through
    // reflection.
    getPackages.setAccessible(true);
    List<?> packages = (List<?>) getPackages.invoke(new MainApplication().getReactNativeHost());
    assertTrue(packages.stream().anyMatch(p -> p instanceof SharedStoragePackage));
  }

  @Test
  public void writeStoresTheDataAndUpdatesEveryPlacedWidget() throws Exception {
    int id = placeWidget();
    NextWidgetHelper.saveWidgetContent(app, id, fresh("Hill School", null, "Fish"));
    settle();
    // Placing and filling the widget sent broadcasts of their own; clearing them makes index 0
    // below the write's update.
    shadowOf(app).clearBroadcastIntents();
    // selectedStation is a string here while the ids are numbers; the tap at the end still opens
    // host 22.
    String data = "{\"selectedStation\":\"22\",\"stations\":[{\"id\":22,\"name\":\"South\"}]}";

    module(Robolectric.buildActivity(Activity.class).setup().get()).write(data);

    assertEquals(data, stored());
    Intent update = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
    assertEquals(NextWidgetProvider.class.getName(), update.getComponent().getClassName());
    assertEquals(id, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    // settle lets the update redraw the widget before it is clicked.
    settle();
    // The redrawn widget's tap opens the newly selected station.
    widgetView(id).performClick();
    assertEquals("22", shadowOf(app).getNextStartedActivity().getData().getHost());
  }

  @Test
  public void writeWithoutACurrentActivityOnlyStores() {
    module(null).write(TWO_STATIONS);
    assertEquals(TWO_STATIONS, stored());
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
  }

  @Test
  public void readResolvesTheStoredDataMigratesLegacyFilesOrResolvesNull() throws Exception {
    // With nothing stored and no legacy files, read resolves null.
    assertNull(read(module(null)));

    writeLegacyHouses();
    writeLegacyFile("selected", 1);
    // The legacy files are turned into JSON, which is both resolved and saved to the preferences.
    assertEquals(LEGACY, read(module(null)));
    assertEquals(LEGACY, stored());

    storeAppData(app, TWO_STATIONS);
    // Stored app data wins even though the legacy files are still present.
    assertEquals(TWO_STATIONS, read(module(null)));
  }

  @Test
  public void readLegacyBuildsTheAppDataFromTheOlderAppsFiles() throws Exception {
    writeLegacyHouses();
    // Without a selected file the selection comes out as null.
    assertEquals(LEGACY.replace("\"selectedStation\":7", "\"selectedStation\":null"), module(null).readLegacy());

    writeLegacyFile("selected", 1);
    assertEquals(LEGACY, module(null).readLegacy());
  }
}
