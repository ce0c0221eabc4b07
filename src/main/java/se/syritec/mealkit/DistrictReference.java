/*
 * Names a district by identifier and name, built from a JSON object through ReferenceObject's
 * constructor.
 */
package se.syritec.mealkit;

import org.json.JSONException;
import org.json.JSONObject;

public final class DistrictReference extends ReferenceObject {
  DistrictReference(JSONObject object) throws JSONException {
    super(object);
  }
  
  static DistrictReference[] parse(String json) {
    return null;
  }
}
