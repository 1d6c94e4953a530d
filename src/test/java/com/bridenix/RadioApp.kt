/*
 * Gives tests an event log and a clock. JavaScript events are read back from the log under React's
 * JS tag, and all waiting advances the main looper's fake time in 10 ms steps. emitsAfter notes
 * how many events existed before an action, so only later events match; this lets a test see the
 * same state twice in a row. Each instance must be destroyed so that the player and the effects
 * are freed.
 */
package com.bridenix

import android.content.ComponentName
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import eu.zalrono.digisender.launcher.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app as Android and React Native join it: RadioPlayerService created and handed to the bind
 * (Robolectric creates no bound service by itself), MainActivity launched, and the "RadioPlayer"
 * module that the app's package registered taken from the running React context.
 */
class RadioApp {
  private val serviceController = Robolectric.buildService(RadioPlayerService::class.java).create()
  val service: RadioPlayerService = serviceController.get()
  val activity: MainActivity
  val module: RadioPlayerModule

  init {
    val app = RuntimeEnvironment.getApplication()
    // Registered before the activity launches, so the bind the module makes gets this instance's
    // LocalBinder.
    shadowOf(app).setComponentNameAndServiceForBindService(
      ComponentName(app, RadioPlayerService::class.java), service.onBind(null)
    )
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    module = activity.reactActivityDelegate.currentReactContext.getNativeModule(RadioPlayerModule::class.java)!!
    // Lets the work posted during start-up run before the first test step.
    run(100)
  }

  /** The device events JavaScript received so far, one "name {entries}" line each. */
  fun events(): List<String> = ShadowLog.getLogsForTag(ReactContext.JS_TAG).map { it.msg }

  /**
   * Drives the main looper's fake clock for [millis], 10 ms a step with a short real sleep so that
   * the player's loader threads keep up.
   */
  fun run(millis: Long) {
    repeat((millis / 10).toInt()) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
    }
  }

  /** Runs until an event line contains [text]; false after [maxMillis] of fake time. */
  fun runUntil(text: String, maxMillis: Long = 20000, from: Int = 0): Boolean {
    var left = maxMillis
    // from skips the earlier events. For example, with 12 events logged before an action, only the
    // 13th and later can match.
    while (events().drop(from).none { it.contains(text) }) {
      if (left <= 0) return false
      // Checks every 50 ms of fake time, so the default maxMillis of 20000 allows 400 checks.
      run(50)
      left -= 50
    }
    return true
  }

  /** Does [action], then runs until an event emitted after it contains [text]. */
  fun emitsAfter(text: String, action: RadioPlayerModule.() -> Unit): Boolean {
    val from = events().size
    module.action()
    return runUntil(text, from = from)
  }

  /** The player's state as getRadioState resolves it. */
  fun radioState(): Any? {
    var state: Any? = null
    // The state is read as soon as the call returns, so this relies on the callback having run by
    // then.
    module.getRadioState { state = it }
    return state
  }

  /** The position in the newest "time" event. */
  fun elapsed(): Int = events().last { "state=time" in it }.substringAfter("elapsed=").trimEnd('}').toInt()

  fun destroy() {
    serviceController.destroy()
  }
}
