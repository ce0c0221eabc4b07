/*
 * Bridges React Native JavaScript to one JSON string kept under the appData key of a private
 * SharedPreferences file. write stores it and broadcasts a home screen widget update. read returns
 * it, and when nothing is stored yet it first rebuilds data from an older serialized format with
 * readLegacy and saves that through write.
 */
package se.syritec.mealui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import se.syritec.mealkit.HouseReference;
import se.syritec.mealui.widget.NextWidgetProvider;

public class SharedStorageModule extends ReactContextBaseJavaModule {
  ReactApplicationContext context;
  
  public SharedStorageModule(ReactApplicationContext context) {
    super(context);
    this.context = context;
  }
  
  @ReactMethod
  public void write(String data) {
    // commit writes synchronously, so the read that follows write during migration sees the new
    // value.
    SharedPreferences sharedPreferences = this.context.getSharedPreferences("MEAL_APP_DATA", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString("appData", data);
    editor.commit();
    Context applicationContext = null;
    // Without a current activity the data is still saved, but no widget refresh is sent.
    Activity activity = getCurrentActivity();
    if (activity != null)
      applicationContext = activity.getApplicationContext(); 
    if (applicationContext != null) {
      // Ask the home screen widgets to refresh with the new data.
      Intent intent = new Intent(applicationContext, NextWidgetProvider.class);
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      int[] widgetIds = AppWidgetManager.getInstance(applicationContext).getAppWidgetIds(new ComponentName(applicationContext, NextWidgetProvider.class));
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
      applicationContext.sendBroadcast(intent);
    } 
  }
  
  @ReactMethod
  public void read(Promise promise) {
    SharedPreferences sharedPreferences = this.context.getSharedPreferences("MEAL_APP_DATA", Context.MODE_PRIVATE);
    if (sharedPreferences.contains("appData")) {
      promise.resolve(sharedPreferences.getString("appData", "{\"selectedStation\":null,\"stations\":[]}"));
      return;
    } 
    // Legacy data is saved through write, which also refreshes widgets, and then read back from
    // preferences.
    String legacyData = readLegacy();
    if (legacyData != null) {
      write(legacyData);
      promise.resolve(sharedPreferences.getString("appData", "{\"selectedStation\":null,\"stations\":[]}"));
      return;
    } 
    // With neither source holding data, JavaScript receives null.
    promise.resolve(null);
  }
  
  // Builds the app data JSON from the serialized files of the older storage format.
  @ReactMethod
  public String readLegacy() {
    // The names selected and houses are appended to this path without a separator.
    String path = this.context.getDir("pod-SE-app", Context.MODE_PRIVATE).getPath();
    String selectedPath = path + "selected";
    String housesPath = path + "houses";
    // Kept as the text null so that a selection that could not be read drops into the JSON as a
    // null literal.
    String selectedId = "null";
    Integer selectedIndex = null;
    try (FileInputStream fileInputStream = new FileInputStream(selectedPath);
         ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
      // A failure here only leaves selectedIndex null; stations are still read.
      selectedIndex = (Integer)objectInputStream.readObject();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } 
    String stations = null;
    try (FileInputStream fileInputStream = new FileInputStream(housesPath);
         ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
      ArrayList arrayList = (ArrayList)objectInputStream.readObject();
      int size = arrayList.size();
      // An empty list leaves stations null, so the method returns null as if nothing existed.
      if (size > 0) {
        String json = "[";
        for (int i = 0; i < size; i++) {
          HouseReference houseReference = (HouseReference)arrayList.get(i);
          String identifier = houseReference.getIdentifier();
          String name = houseReference.getName();
          if (identifier != null && name != null) {
            // Entries without an id or name are skipped, so the comma goes before each entry but
            // the first one written.
            if (json.length() > 1)
              json = json + ","; 
            // The id goes in unquoted while JSONObject.quote escapes and quotes the name, e.g.
            // {"id":12,"name":"North"}.
            json = json + "{\"id\":" + identifier + ",\"name\":" + JSONObject.quote(name) + "}";
            // selectedIndex counts positions in the stored list, skipped entries included: with
            // entries (12, North), (no id), (7, South) and index 2, selectedStation becomes 7.
            if (selectedIndex != null && selectedIndex == i)
              selectedId = identifier; 
          } 
        } 
        stations = json + "]";
      } 
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      stations = null;
    } catch (IOException e) {
      e.printStackTrace();
      stations = null;
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      stations = null;
    } 
    // Any failure reading houses also gives null; otherwise the result looks like
    // {"selectedStation":7,"stations":[...]}.
    return (stations != null) ? ("{\"selectedStation\":" + selectedId + ",\"stations\":" + stations + "}") : null;
  }
  
  @Override
  public String getName() {
    return "SharedStorage";
  }
}
