// Stand-in for React Native's ReactApplication (the real runtime needs native libraries this JVM cannot load).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
