package se.syritec.mealui.data;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * Model class for the stored app data: the user's stations/schools and the selected one.
 */
public class AppData {
    @SuppressWarnings("unused")
    public Station[] stations;

    /**
     * Holds a station id as text; getStationId parses it with Long.parseLong, so it must be a
     * plain number.
     */
    @SuppressWarnings("unused")
    public String selectedStation;

    @NonNull
    @Override
    public String toString() {
        return "AppData{" +
                "selectedStation='" + selectedStation + '\'' +
                ", stations=" + Arrays.toString(stations) +
                '}';
    }
}
