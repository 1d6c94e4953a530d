// Stand-in for React Native's WritableNativeMap.
package com.facebook.react.bridge;

/**
 * putDouble, putNull, putMap and putArray from React Native's WritableNativeMap are absent.
 */
public class WritableNativeMap extends NativeMap {
  public void putString(String key, String value) {
    entries.put(key, value);
  }

  public void putInt(String key, int value) {
    entries.put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    entries.put(key, value);
  }
}
