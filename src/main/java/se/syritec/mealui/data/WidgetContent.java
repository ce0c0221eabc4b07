/*
 * Holds what one widget shows, already as text: a title, an optional message, optional meal lines,
 * whether a tap should reload, and an expiry time in epoch milliseconds. NextWidgetHelper stores
 * it with Gson under a per-widget key and reads it back. The fields are final, so new content
 * replaces old content rather than editing it.
 */
package se.syritec.mealui.data;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Model class for storing widget content in a string form.
 */
public class WidgetContent {

    public final String title;
    public final String message;
    public final ArrayList<String> meals;
    public final Boolean reloadable;
    public final long validUntil;

    public WidgetContent(String title, String message, ArrayList<String> meals, Boolean reloadable, long validUntil) {
        this.title = title;
        this.message = message;
        this.meals = meals;
        this.reloadable = reloadable;
        this.validUntil = validUntil;
    }

    public boolean hasExpired() {
        // The test is strictly after, so content built with validUntil 0 counts as expired at
        // once.
        return System.currentTimeMillis() > validUntil;
    }

    @NonNull
    @Override
    public String toString() {
        return "WidgetContent{" +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", meals=" + meals +
                ", reloadable=" + reloadable +
                ", validUntil=" + validUntil +
                '}';
    }
}
