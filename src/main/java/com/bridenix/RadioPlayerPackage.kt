/*
 * Gives React Native one new RadioPlayerModule for each React context; this package provides no
 * other module.
 */
package com.bridenix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers RadioPlayerModule with React Native.
 */
class RadioPlayerPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(RadioPlayerModule(reactContext))
}
