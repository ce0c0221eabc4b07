/*
 * Adds the user's distance to a house reference read from JSON; a missing or non-numeric
 * userDistance makes construction throw JSONException.
 */
package se.syritec.mealkit;

import org.json.JSONException;
import org.json.JSONObject;

public final class HouseReferenceNearby extends HouseReference {
  private Double userDistance;
  
  public Double getUserDistance() {
    return this.userDistance;
  }
  
  HouseReferenceNearby(JSONObject object) throws JSONException {
    super(object);
    this.userDistance = object.getDouble("userDistance");
  }
  
  static HouseReferenceNearby[] parse(String json) {
    return null;
  }
}
