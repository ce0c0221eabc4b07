/*
 * Gson fills these plain classes from a menu response. A Menu holds a School and an array of
 * Weeks, each Week holds an array of Days, and each Day holds an array of Meals plus an optional
 * reason text. Fields are public and set by reflection, so a field's name is the JSON key it
 * reads, and any key missing from the JSON leaves its field null, or zero for date.
 */
package se.syritec.mealui.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Model class for deserializing menu data
 */
public class Menu {

    @SuppressWarnings("unused")
    public School school;

    @SuppressWarnings("unused")
    public Week[] weeks;

    @NonNull
    @Override
    public String toString() {
        return "Menu{" +
                "school=" + school +
                ", weeks=" + Arrays.toString(weeks) +
                '}';
    }

    public static class Meal {

        @SuppressWarnings("unused")
        @SerializedName("value")
        public String name;

        @NonNull
        @Override
        public String toString() {
            return "Meal{" +
                    "name='" + name + '\'' +
                    '}';
        }
    }

    @SuppressWarnings("unused")
    public static class Day {
        /**
         * Seconds since the epoch: parseResponse multiplies it by 1000 before DateUtils.isToday,
         * so 1700000000 becomes 1700000000000 ms.
         */
        public long date;
        /**
         * Null or empty when the day has no meals; parseResponse then shows reason or the
         * missing-menu text instead.
         */
        public Meal[] meals;
        public String reason;

        @NonNull
        @Override
        public String toString() {
            return "Day{" +
                    "date=" + date +
                    ", meals=" + Arrays.toString(meals) +
                    ", reason='" + reason + '\'' +
                    '}';
        }
    }

    @SuppressWarnings("unused")
    public static class Week {
        public Day[] days;

        @NonNull
        @Override
        public String toString() {
            return "Week{" +
                    "days=" + Arrays.toString(days) +
                    '}';
        }
    }

    public static class School {

        @SuppressWarnings("unused")
        public String name;

        @NonNull
        @Override
        public String toString() {
            return "School{" +
                    "name='" + name + '\'' +
                    '}';
        }
    }
}
