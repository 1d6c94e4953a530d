/*
 * Gives React Native a host that is built once per application and lists only RadioPlayerPackage,
 * so the radio module is the only native module this app itself adds.
 */
package eu.zalrono.digisender.launcher

import android.app.Application
import com.bridenix.RadioPlayerPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

/**
 * The app's React Native host: lists the packages whose native modules JavaScript can reach.
 */
class MainApplication : Application(), ReactApplication {
  private val reactNativeHost: ReactNativeHost =
      object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(RadioPlayerPackage())
      }

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
