/*
 * Checks the audio settings end to end under Robolectric. Each test drives the React module of a
 * fresh RadioApp and asserts both the event that JavaScript receives and the state left on the
 * service's player or effects. Settings that act on the player first load a short on-demand song
 * from a local TestServer, because without a player they do nothing. tearDown destroys the
 * service, which frees the player and the effects, before it closes the server.
 */
package com.bridenix

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.media3.common.C
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioSettingsTest {
  private val server = TestServer()
  private val app = RadioApp()

  @After
  fun tearDown() {
    app.destroy()
    server.close()
  }

  private fun loadSong() {
    app.module.radioURL(server.song(100), "Songs", "", true)
  }

  @Test
  fun equalizerReportsItsBandsAndSetsALevel() {
    // The expected line reflects Robolectric's audio shadows: five bands, a level range of 0 to 0,
    // and stream indexes from 0 to 15.
    assertTrue(app.emitsAfter("bands {bands=5, lowerLimit=0, upperLimit=0, maxVolume=15, minVolume=0}") { initEqualizer() })
    app.module.setBand(2, 300)
    assertEquals(300.toShort(), app.service.equalizer!!.getBandLevel(2))
    assertTrue(app.service.equalizer!!.enabled)
  }

  @Test
  fun volumeOfTheMusicStreamAndOfThePlayer() {
    assertTrue(app.emitsAfter("volume {value=7}") { setSystemVolume(7) })
    loadSong()
    app.module.setMasterVolume(5)
    // setMasterVolume maps 5 on the 0 to 15 range to a player volume of 5/15.
    assertEquals(5 / 15f, app.service.player!!.volume, 0.001f)
  }

  @Test
  fun spatialAudioSetsThePlayersAttributes() {
    loadSong()
    // Under Robolectric the spatializer reports level 0 and disabled, whatever behavior is asked
    // for.
    assertTrue(app.emitsAfter("debug {immersive=0, spatialAudEnabled=false}") { enableSpatialAudio() })
    assertEquals(C.SPATIALIZATION_BEHAVIOR_AUTO, app.service.player!!.audioAttributes.spatializationBehavior)
    app.module.disableSpatialAudio()
    assertEquals(C.SPATIALIZATION_BEHAVIOR_NEVER, app.service.player!!.audioAttributes.spatializationBehavior)
  }

  @Test
  fun bassBoostOnAndOff() {
    assertTrue(app.emitsAfter("bassBoost {bassBoostEnabled=true}") { enableBassBoost() })
    assertTrue(app.service.bassBoost!!.enabled)
    assertTrue(app.emitsAfter("bassBoost {bassBoostEnabled=false}") { disableBassBoost() })
    assertFalse(app.service.bassBoost!!.enabled)
  }

  @Test
  fun dialogueBoostOnAndOff() {
    // Dialogue boost emits no event, so only the effect's enabled flag can be checked.
    app.module.enableDialogueBoost()
    assertTrue(app.service.dialogueBoost!!.enabled)
    app.module.disableDialogueBoost()
    assertFalse(app.service.dialogueBoost!!.enabled)
  }

  @Test
  fun headphonesPluggedAndUnplugged() {
    app.module.startHeadphoneMonitoring()
    // Lets the monitoring set itself up on the main looper before any device changes.
    app.run(100)
    val audioManager = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
    assertTrue(app.emitsAfter("headphoneStatusChanged {connected=true}") {
      shadowOf(audioManager).addOutputDevice(headphones, true)
    })
    assertTrue(app.emitsAfter("headphoneStatusChanged {connected=false}") {
      shadowOf(audioManager).removeOutputDevice(headphones, true)
    })
  }
}
