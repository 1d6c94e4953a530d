// Stand-in for the SafeDK ad SDK's brand-safety touch hook: it only logs the call.
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;

public final class DetectTouchUtils {
  private DetectTouchUtils() {}

  public static void activityOnTouch(String sdkPackage, MotionEvent event) {
    Log.i("DetectTouchUtils", "activityOnTouch " + sdkPackage + " " + event);
  }
}
