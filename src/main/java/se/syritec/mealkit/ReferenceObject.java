/*
 * Base for named references identified by a string id, giving them a shared identity and ordering.
 * Two references are equal when their identifiers match and hash by identifier. They sort
 * case-insensitively by name, falling back to the identifier when the name is null.
 */
package se.syritec.mealkit;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReferenceObject implements Serializable, Comparable<ReferenceObject> {
  private String identifier;
  
  private String name;
  
  public final String getIdentifier() {
    return this.identifier;
  }
  
  public final String getName() {
    return this.name;
  }
  
  public final String getPreferredName() {
    if (this.name != null)
      return this.name; 
    return this.identifier;
  }
  
  ReferenceObject(String identifier, String name) {
    this.identifier = identifier;
    this.name = name;
  }
  
  /**
   * Failures from the int retry or from a missing name propagate to the caller, which is how parse
   * skips such entries.
   */
  ReferenceObject(JSONObject object) throws JSONException {
    try {
      this.identifier = object.getString("id");
    } catch (JSONException e) {
      // The id may be stored as a number instead of a string.
      this.identifier = String.valueOf(object.getInt("id"));
    } 
    this.name = object.getString("name");
  }
  
  @Override
  public final int compareTo(ReferenceObject other) {
    return getPreferredName().compareToIgnoreCase(other.getPreferredName());
  }
  
  @Override
  public final boolean equals(Object other) {
    // Equality spans subclasses, so a HouseReference and a HouseReferenceNearby with the same id
    // are equal, consistent with hashCode on identifier.
    if (other instanceof ReferenceObject)
      return getIdentifier().equals(((ReferenceObject)other).getIdentifier()); 
    return super.equals(other);
  }
  
  @Override
  public final int hashCode() {
    return this.identifier.hashCode();
  }
}
