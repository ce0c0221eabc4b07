/*
 * Offers a static hook taking a context and React instance manager; performs no work.
 */
package se.syritec.mealui;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {}
}
