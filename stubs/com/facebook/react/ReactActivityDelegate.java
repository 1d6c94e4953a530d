// Stand-in for React Native's ReactActivityDelegate: creates the React context and the native modules
// of every package of the app's ReactNativeHost, and shows an empty root view where the JavaScript UI
// would render.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private ReactApplicationContext reactContext;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return reactContext;
  }

  protected void onCreate(Bundle savedInstanceState) {
    ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
    // Built at once here; React Native creates its context asynchronously and loads JavaScript.
    reactContext = new ReactApplicationContext(activity.getApplicationContext());
    for (ReactPackage reactPackage : host.getPackages()) {
      reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
    }
    FrameLayout rootView = new FrameLayout(activity);
    rootView.setContentDescription(mainComponentName);
    activity.setContentView(rootView);
  }
}
