// Stand-in for React Native's Promise: the answer to a JavaScript call.
package com.facebook.react.bridge;

/**
 * React Native's Promise also has reject methods; this one only resolves.
 */
public interface Promise {
  void resolve(Object value);
}
