package se.syritec.mealui.data;

import androidx.annotation.NonNull;

/**
 * Model class for one of the user's stations/schools in the stored app data.
 */
public class Station {
    @SuppressWarnings("unused")
    public long id;

    @SuppressWarnings("unused")
    public String name;

    @NonNull
    @Override
    public String toString() {
        return "Station{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
