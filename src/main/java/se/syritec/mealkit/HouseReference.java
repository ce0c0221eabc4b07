/*
 * Holds a house reference, whose identifier and name come from ReferenceObject, with an optional
 * district, and turns a JSON response into an array of them. parse reads the array under the
 * schools key and builds each entry with the JSONObject constructor.
 */
package se.syritec.mealkit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseReference extends ReferenceObject {
  private DistrictReference district;
  
  public DistrictReference getDistrict() {
    return this.district;
  }
  
  public HouseReference(String identifier, String name) {
    super(identifier, name);
  }
  
  HouseReference(JSONObject object) throws JSONException {
    super(object);
  }
  
  /**
   * Entries whose constructor throws are dropped one by one, while malformed JSON, a missing
   * schools array or a non-object element makes the whole result an empty array, so this method
   * never returns null.
   */
  static HouseReference[] parse(String json) {
    try {
      ArrayList<HouseReference> list = new ArrayList<>();
      JSONArray jsonArray = new JSONObject(json).getJSONArray("schools");
      int length = jsonArray.length();
      for (int i = 0; i < length; i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        try {
          list.add(new HouseReference(jsonObject));
        } catch (JSONException e) {
          // Entries that cannot be parsed are skipped.
        }
      }
      return list.toArray(new HouseReference[list.size()]);
    } catch (JSONException e) {
      return new HouseReference[0];
    }
  }
  
  public static void deselectAll() {}
  
  public static HouseReference getPreferred() {
    return null;
  }
  
  public static HouseReference[] getSelected() {
    return null;
  }
  
  public void deselect() {}
  
  public boolean isPreferred() {
    return false;
  }
  
  public boolean isSelected() {
    return false;
  }
  
  public void select() {}
}
