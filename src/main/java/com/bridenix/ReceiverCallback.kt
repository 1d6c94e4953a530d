/*
 * Events the playback service reports to its listener; RadioPlayerModule implements every method,
 * turning most into React Native events, while play, pause, stop and bitmap calls also reach back
 * into the service.
 */
package com.bridenix

import android.graphics.Bitmap

interface ReceiverCallback {
  fun callbackPlay()
  fun callbackPause()
  fun callbackStop()
  fun callbackMetadata(artistName: String, trackName: String)
  fun callbackStateChange(state: String)
  fun callbackError(error: String)
  fun callbackTime(elapsed: Long)
  fun callbackDuration(duration: Int)
  fun callbackBands(numBands: Short, lowerLimit: Short, upperLimit: Short, maxVolume: Int, minVolume : Int)
  fun callbackVolume(volume: Int)
  fun callbackDebug(immersive: Int, enabled: Boolean)
  fun callbackViolation(error: String)
  fun callbackBassBoost(enabled: Boolean)
  fun callbackBitmapTask(bitmap: Bitmap?)

}
