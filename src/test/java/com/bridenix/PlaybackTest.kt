/*
 * Covers loading, validation, title splitting, seeking and the service's lifecycle through the
 * module, with all media served by a local TestServer. Each step checks the next event that
 * JavaScript receives. playSong waits until a 1000-frame song reports playing, so the later steps
 * start from a ready player.
 */
package com.bridenix

import androidx.media3.common.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
  private val server = TestServer()
  private val app = RadioApp()

  @After
  fun tearDown() {
    app.destroy()
    server.close()
  }

  private fun playSong() {
    val song = server.song(1000)
    assertTrue(app.emitsAfter("state=playing") { radioURL(song, "Songs", "", true) })
  }

  @Test
  fun liveStreamPlaysAndSplitsItsTitles() {
    server.live("/live", "Artist - Title")
    // The custom separator "|" leaves the later " - " inside the track name, unlike the default.
    server.live("/custom", "Band | Song - Live")
    assertTrue(app.emitsAfter("state=playing") { radioURL("${server.url}/live", "Live", "", false) })
    assertTrue(app.runUntil("MetadataDidChange {artistName=Artist, trackName=Title}"))
    app.module.radioURLWithMetadataSeparator("${server.url}/custom", "|")
    assertTrue(app.emitsAfter("MetadataDidChange {artistName=Band, trackName=Song - Live}") {
      radioURL("${server.url}/custom", "Custom", "", false)
    })
  }

  @Test
  fun badStreamsAreRejectedBeforeThePlayer() {
    server.file("/page", "text/html; charset=utf-8", "<html></html>".toByteArray())
    // The validator's error text reaches JavaScript unchanged. The radioState check below shows
    // that neither rejected URL ever prepared the player.
    assertTrue(app.emitsAfter("{state=violation, error=Server returned text/html; charset=utf-8, not audio}") {
      radioURL("${server.url}/page", "Page", "", false)
    })
    assertTrue(app.emitsAfter("{state=violation, error=HTTP 404}") { radioURL("${server.url}/none", "None", "", false) })
    assertEquals(Player.STATE_IDLE, app.radioState())
  }

  @Test
  fun onDemandAudioHasADurationAndSeeks() {
    playSong()
    assertTrue(app.runUntil("state=duration, duration=26062"))
    assertTrue(app.emitsAfter("state=time") { seek(10000) })
    // Elapsed is checked within a one-second window because the ticker reports only once a second
    // while playback moves on.
    assertTrue(app.elapsed() in 10000..11000)
    assertTrue(app.emitsAfter("state=time") { fastForward(5000) })
    assertTrue(app.elapsed() in 15000..16000)
    assertTrue(app.emitsAfter("state=time") { rewind(60000) })
    // Rewinding 60000 from about 15000 is clamped to 0.
    assertTrue(app.elapsed() in 0..1000)
  }

  @Test
  fun pausePlayStopAndKill() {
    playSong()
    assertTrue(app.emitsAfter("state=paused") { pause() })
    assertTrue(app.emitsAfter("state=playing") { play() })
    assertTrue(app.emitsAfter("state=stopped") { stop() })
    assertTrue(app.emitsAfter("state=playing") { play() })
    app.module.killReceiver()
    app.run(10)
    // After killReceiver, the service has stopped itself and dropped its player.
    assertTrue(shadowOf(app.service).isStoppedBySelf)
    assertEquals(null, app.service.player)
  }

  @Test
  fun radioStateIsThePlayersState() {
    playSong()
    assertEquals(Player.STATE_READY, app.radioState())
  }

  @Test
  fun playerErrorsAreReported() {
    // On-demand URLs skip the validator, so the missing file reaches the player and fails there as
    // a player error.
    assertTrue(app.emitsAfter("state=error") { radioURL("${server.url}/missing.mp3", "Missing", "", true) })
  }
}
