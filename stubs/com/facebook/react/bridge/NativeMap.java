// Stand-in for React Native's NativeMap: a map handed to JavaScript; toString shows its entries.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class NativeMap {
  protected final Map<String, Object> entries = new LinkedHashMap<>();

  @Override
  public String toString() {
    return entries.toString();
  }
}
