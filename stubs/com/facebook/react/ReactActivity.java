// Stand-in for React Native's ReactActivity: hands its start to the delegate that the app creates.
package com.facebook.react;

import android.os.Bundle;
import androidx.activity.ComponentActivity;

public abstract class ReactActivity extends ComponentActivity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Made in onCreate, not in the constructor as in React Native.
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }
}
