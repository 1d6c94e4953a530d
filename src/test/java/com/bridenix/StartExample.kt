/*
 * Runs one manual session instead of asserting anything: it starts headphone monitoring, loads the
 * given URL, plays for the given number of seconds of fake time and prints the event log. Without
 * -Durl it fails at once.
 */
package com.bridenix

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example: plays the JavaScript side's part against the app under Robolectric and prints
 * every event the module emitted. Properties: url (required), name, img, onDemand, seconds.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val url = System.getProperty("url") ?: error("give the stream with -Durl=http://...")
    val app = RadioApp()
    app.module.startHeadphoneMonitoring()
    app.module.radioURL(url, System.getProperty("name", "Local radio"), System.getProperty("img", ""),
      System.getProperty("onDemand", "false").toBoolean())
    app.module.play()
    app.run(System.getProperty("seconds", "5").toLong() * 1000)
    println("Events the module emitted:")
    app.events().forEach { println("  $it") }
    app.destroy()
  }
}
