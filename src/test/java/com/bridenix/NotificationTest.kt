/*
 * Plays a song with artwork from a local server, then works the foreground notification the way a
 * user would. Each button's PendingIntent is resolved to its saved intent and passed to
 * onStartCommand, and the test then waits for the state event that follows.
 */
package com.bridenix

import android.app.Notification
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
  @Test
  fun foregroundNotificationItsControlsAndArtwork() {
    TestServer().use { server ->
      val app = RadioApp()
      val song = server.song(1000)
      server.file("/art.png", "image/png", File("src/main/res/drawable/ic_notification.png").readBytes())
      assertTrue(app.emitsAfter("state=playing") { radioURL(song, "Station One", "${server.url}/art.png", true) })
      val notification = { shadowOf(app.service).lastForegroundNotification }
      assertEquals("Station One", notification().extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
      // The button indexes follow the order in updateNotification: 0 is play, 1 is pause, 2 is
      // stop.
      fun tap(action: Int) = app.service.onStartCommand(shadowOf(notification().actions[action].actionIntent).savedIntent, 0, 1)
      assertTrue(app.emitsAfter("state=paused") { tap(1) })
      assertFalse(app.service.player!!.isPlaying)
      assertTrue(app.emitsAfter("state=playing") { tap(0) })
      assertTrue(app.emitsAfter("state=stopped") { tap(2) })
      // Gives the artwork thread time to fetch and decode the image before the large icon is read.
      app.run(500)
      // The image served is the app's own notification drawable, so a width of 24 shows that the
      // fetched bitmap reached the notification.
      assertEquals(24, notification().getLargeIcon().loadDrawable(app.service)!!.intrinsicWidth)
      app.destroy()
    }
  }
}
