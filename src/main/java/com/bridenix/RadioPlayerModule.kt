/*
 * Exposes a playback service to React Native JavaScript: at construction it binds to
 * RadioPlayerService, and once connected it registers itself as that service's ReceiverCallback.
 * Service events then arrive through the callback methods, each packed into a map and emitted to
 * JS as a device event, mostly under "StateDidChange". The @ReactMethod commands forward to the
 * bound service and quietly do nothing until binding completes or after a disconnect. Headphone
 * tracking runs separately: startHeadphoneMonitoring registers an AudioDeviceCallback that emits
 * "headphoneStatusChanged", and a service disconnect unregisters it.
 */
package com.bridenix

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.IBinder
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.bridge.NativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RadioPlayerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
  ReceiverCallback {
  private val context: ReactApplicationContext
  /**
   * Assigned only by the service connection, so it is null before binding finishes and after a
   * disconnect; every command checks it and drops the call while it is null.
   */
  private var foregroundService: RadioPlayerService? = null
  /**
   * Ensures initPlayer runs only on the first radioURL made while bound; it is never reset, so a
   * service rebound later is not re-initialized by this module.
   */
  private var inited = false

  init {
    context = reactContext
    // bindService is asynchronous, so the service is not available when the constructor returns;
    // BIND_AUTO_CREATE starts the service if it is not already running.
    val foregroundServiceConnection: ServiceConnection = object : ServiceConnection {
      override fun onServiceConnected(
        name: ComponentName,
        service: IBinder
      ) {
        // The cast requires the service's onBind to return a RadioPlayerService.LocalBinder; the
        // callback is set at once so service events reach this module from the moment it is
        // connected.
        foregroundService = (service as RadioPlayerService.LocalBinder).service
        foregroundService?.setCallback(this@RadioPlayerModule)
      }

      override fun onServiceDisconnected(name: ComponentName) {
        foregroundService = null
        // A dropped connection also ends headphone callbacks; startHeadphoneMonitoring must be
        // called again to resume them.
        stopHeadphoneMonitoring()
      }
    }
    val serviceIntent = Intent(reactContext, RadioPlayerService::class.java)
    reactContext.bindService(
      serviceIntent, foregroundServiceConnection, Context.BIND_AUTO_CREATE
    )

  }

  /**
   * JavaScript reaches this module as NativeModules.RadioPlayer.
   */
  override fun getName(): String {
    return "RadioPlayer"
  }

  // AudioManager instance
  private var audioManager: AudioManager? = null

  // AudioDeviceCallback for headphone detection
  private val audioDeviceCallback = object : AudioDeviceCallback() {
    // Each change is handled on a new thread; the first headphone among the added devices emits
    // true and the return ends the loop, so two headsets added together yield one event.
    // Exceptions are swallowed.
    override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
      (object : Thread() {
        override fun run() {
          try {
            for (device in addedDevices) {
              if (isHeadphone(device)) {
                callbackHeadphoneStatus(true)
                return
              }
            }
          } catch (ignored: Exception) {
          }
        }
      }).start()
    }

    // Removal does not assume false: it re-queries the current outputs, so unplugging Bluetooth
    // while wired headphones remain emits connected=true.
    override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
      (object : Thread() {
        override fun run() {
          try {
            for (device in removedDevices) {
              if (isHeadphone(device)) {
                callbackHeadphoneStatus(areHeadphonesConnected(context))
                return
              }
            }
          } catch (ignored: Exception) {
          }
        }
      }).start()
    }
  }

  // ReceiverCallback implementation
  override fun callbackPlay() {
    // Forwards a play request from the service back into it, then asks it to push a fresh state
    // event to JS.
    if (foregroundService != null) {
      foregroundService?.play()
      foregroundService?.computeAndSendStateEvent()
    }
  }

  /**
   * Sets a manual-pause flag instead of calling pause, and emits "paused" even when no service is
   * bound.
   */
  override fun callbackPause() {
    if (foregroundService != null) {
      foregroundService?.setManualPause(true)
    }

    // Send pause event via React Native
    val event = WritableNativeMap()
    event.putString("state", "paused")
    sendEvent(this.context, "StateDidChange", event)
  }

  override fun callbackStop() {
    if (foregroundService != null) {
      foregroundService?.stop(true)
      foregroundService?.computeAndSendStateEvent()
    }
  }

  override fun callbackMetadata(artistName: String, trackName: String) {
    val event = WritableNativeMap()
    event.putString("artistName", artistName)
    event.putString("trackName", trackName)

    sendEvent(this.context, "MetadataDidChange", event)
  }

  override fun callbackStateChange(state: String) {
    val event = WritableNativeMap()
    event.putString("state", state)
    sendEvent(this.context, "StateDidChange", event)
  }

  override fun callbackError(error: String) {
    val event = WritableNativeMap()
    event.putString("state", "error")
    event.putString("error", error)
    sendEvent(this.context, "StateDidChange", event)
  }

  /**
   * The Long is narrowed with toInt, so values above Int.MAX_VALUE wrap to negative numbers.
   */
  override fun callbackTime(elapsed: Long) {
    val event = WritableNativeMap()
    event.putString("state", "time")
    event.putInt("elapsed", elapsed.toInt())
    sendEvent(this.context, "StateDidChange", event)
  }

  override fun callbackDuration(duration: Int) {
    val event = WritableNativeMap()
    event.putString("state", "duration")
    event.putInt("duration", duration)
    sendEvent(this.context, "StateDidChange", event)
  }

  /**
   * The Short values are widened to Int because the bridge map has no short type.
   */
  override fun callbackBands(
    numBands: Short,
    lowerLimit: Short,
    upperLimit: Short,
    maxVolume: Int,
    minVolume: Int
  ) {
    val event = WritableNativeMap()
    event.putInt("bands", numBands.toInt())
    event.putInt("lowerLimit", lowerLimit.toInt())
    event.putInt("upperLimit", upperLimit.toInt())
    event.putInt("maxVolume", maxVolume)
    event.putInt("minVolume", minVolume)
    sendEvent(this.context, "bands", event)
  }

  override fun callbackVolume(volume: Int) {
    val event = WritableNativeMap()
    event.putInt("value", volume)
    sendEvent(this.context, "volume", event)
  }

  override fun callbackDebug(immersive: Int, enabled: Boolean) {
    val event = WritableNativeMap()
    event.putInt("immersive", immersive)
    event.putBoolean("spatialAudEnabled", enabled)
    sendEvent(this.context, "debug", event)
  }

  override fun callbackViolation(error: String) {
    val event = WritableNativeMap()
    event.putString("state", "violation")
    event.putString("error", error)
    sendEvent(this.context, "StateDidChange", event)
  }

  override fun callbackBassBoost(enabled: Boolean) {
    val event = WritableNativeMap()
    event.putBoolean("bassBoostEnabled", enabled)

    sendEvent(this.context, "bassBoost", event)
  }

  /**
   * The bitmap goes back to the service only; nothing is emitted to JS.
   */
  override fun callbackBitmapTask(bitmap: Bitmap?) {
    if (foregroundService != null) {
      foregroundService?.setBitmap(bitmap)
    }
  }

  // Clean up headphone monitoring
  fun stopHeadphoneMonitoring() {
    // Does nothing if monitoring was never started, since audioManager is assigned only in
    // startHeadphoneMonitoring.
    if (audioManager != null) {
      audioManager?.unregisterAudioDeviceCallback(audioDeviceCallback)
    }
  }

  // Check if headphones are currently connected
  fun areHeadphonesConnected(context: Context): Boolean {
    // Fetches its own AudioManager instead of the field, so it also works before monitoring
    // starts; only output devices are checked.
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

    for (device in devices) {
      if (isHeadphone(device)) {
        return true
      }
    }
    return false
  }

  // Helper method to check if device is a headphone/headset
  fun isHeadphone(device: AudioDeviceInfo): Boolean {
    // Wired, USB and both Bluetooth profiles count as headphones, so a Bluetooth SCO headset
    // reports connected just as wired headphones do.
    return device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
      device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
      device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
      device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
      device.type == AudioDeviceInfo.TYPE_USB_HEADSET
  }

  // Get headphone type name
  private fun getDeviceTypeName(type: Int): String {
    // Any type outside the five that isHeadphone accepts maps to "unknown".
    return when (type) {
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired_headphones"
      AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired_headset"
      AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth_a2dp"
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth_sco"
      AudioDeviceInfo.TYPE_USB_HEADSET -> "usb_headset"
      else -> "unknown"
    }
  }

  // Callback function to notify JavaScript of headphone status changes
  fun callbackHeadphoneStatus(connected: Boolean) {
    // Called from worker threads as well as the main thread; sendEvent moves the actual emit onto
    // the JS queue thread.
    val event = WritableNativeMap()
    event.putBoolean("connected", connected)
    sendEvent(this.context, "headphoneStatusChanged", event)
  }

  @Suppress("SameParameterValue")
  private fun sendEvent(reactContext: ReactContext, eventName: String, params: NativeMap?) {
    // The first check avoids queuing work when the bridge is down; the second, on the JS queue,
    // covers a teardown that happens between queuing and running. Emit errors are dropped, so a
    // lost event leaves no trace.
    if (!reactContext.hasActiveCatalystInstance()) {
      return
    }

    reactContext.runOnJSQueueThread {
      try {
        if (reactContext.hasActiveCatalystInstance()) {
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
        }
      } catch (ignored: Exception) {
      }
    }
  }


  // Start headphone monitoring (call this when your module initializes)
  @ReactMethod
  fun startHeadphoneMonitoring() {
    // The AudioManager is fetched on the Default dispatcher and the callback registered on Main;
    // the null handler makes callbacks run on the main looper. The initial check emits only when
    // connected, so JS receives no event if headphones are absent at start.
    CoroutineScope(Dispatchers.Default).launch {
      try {
        audioManager = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Start monitoring on main thread
        withContext(Dispatchers.Main) {
          try {
            audioManager?.registerAudioDeviceCallback(audioDeviceCallback, null)
            // Check initial headphone state
            if (areHeadphonesConnected(reactApplicationContext)) {
              callbackHeadphoneStatus(true)
            }
          } catch (e: Exception) {
            Log.e(
              "RadioPlayerModule",
              "Error registering audio device callback1 : " + e.message
            )
          }
        }
      } catch (e: Exception) {
        Log.e("RadioPlayerModule", "Error registering audio device callback: " + e.message)
      }
    }
  }

  @ReactMethod
  fun killReceiver() {
    if (foregroundService != null) {
      foregroundService?.killReceiver()
    }
  }

  /**
   * Like the other commands, this is silently ignored while no service is bound, and JS gets no
   * error.
   */
  @ReactMethod
  fun play() {
    if (foregroundService != null) {
      foregroundService?.play()
    }
  }

  @ReactMethod
  fun stop() {
    if (foregroundService != null) {
      foregroundService?.stop(true)
    }
  }

  @ReactMethod
  fun pause() {
    if (foregroundService != null) {
      foregroundService?.pause(true)
    }
  }

  @ReactMethod
  fun seek(millis: Int) {
    if (foregroundService != null) {
      foregroundService?.seek(millis)
    }
  }

  @ReactMethod
  fun fastForward(millis: Int) {
    if (foregroundService != null) {
      foregroundService?.fastForward(millis)
    }
  }

  @ReactMethod
  fun rewind(millis: Int) {
    if (foregroundService != null) {
      foregroundService?.rewind(millis)
    }
  }

  @ReactMethod
  fun radioURL(uri: String, name: String, imgUri: String = "", isNonStream: Boolean = false) {
    // init player only here and leave others
    if (foregroundService != null) {
      // The player is initialized lazily on the first URL, so equalizer or effect calls made
      // before any radioURL reach a player that was never initialized here.
      if (!inited) {
        foregroundService?.initPlayer()
        inited = true
      }
      foregroundService?.radioURL(uri, name, imgUri, isNonStream)
    }
  }

  @ReactMethod
  fun radioURLWithMetadataSeparator(uri: String, metadataSeparator: String) {
    if (foregroundService != null) {
      foregroundService?.radioURLWithMetadataSeparator(uri, metadataSeparator)
    }
  }

  @ReactMethod
  fun getRadioState(promise: Promise) {
    if (foregroundService != null) {
      // The promise resolves only when the service invokes this lambda; the state value is
      // converted with toInt before crossing the bridge.
      foregroundService?.getRadioState { state -> promise.resolve(state.toInt()) }
    } else {
      // Without a bound service the promise resolves to the fixed value 4 instead of rejecting.
      promise.resolve(4)
    }
  }

  @ReactMethod
  fun setBand(bandNum: Int, value: Int) {
    if (foregroundService != null) {
      // Both Ints are narrowed with toShort, so values outside -32768..32767 wrap, e.g. 40000
      // becomes -25536.
      foregroundService?.setEqualizerBand(bandNum.toShort(), value.toShort())
    }
  }

  @ReactMethod
  fun setMasterVolume(value: Int) {
    if (foregroundService != null) {
      // Narrowed with toShort, so out-of-range values wrap as in setBand.
      foregroundService?.setMasterVolume(value.toShort())
    }
  }

  @ReactMethod
  fun setSystemVolume(value: Int) {
    if (foregroundService != null) {
      // Narrowed with toShort the same way before reaching the service.
      foregroundService?.setSystemVolume(value.toShort())
    }
  }

  @ReactMethod
  fun initEqualizer() {
    if (foregroundService != null) {
      // Forwarded only while bound; any band details the service reports back arrive through
      // callbackBands as a "bands" event.
      foregroundService?.initEqualizer()
    }
  }

  @ReactMethod
  fun enableSpatialAudio() {
    if (foregroundService != null) {
      foregroundService?.enableSpatialAudio()
    }
  }

  @ReactMethod
  fun disableSpatialAudio() {
    if (foregroundService != null) {
      foregroundService?.disableSpatialAudio()
    }
  }

  @ReactMethod
  fun enableBassBoost() {
    if (foregroundService != null) {
      // Forwarded only while bound; any confirmation from the service comes back through
      // callbackBassBoost as a "bassBoost" event.
      foregroundService?.setBassBoost(true)
    }
  }

  @ReactMethod
  fun disableBassBoost() {
    if (foregroundService != null) {
      foregroundService?.setBassBoost(false)
    }
  }

  @ReactMethod
  fun enableDialogueBoost() {
    if (foregroundService != null) {
      foregroundService?.setDialogueBoost(true)
    }
  }

  @ReactMethod
  fun disableDialogueBoost() {
    if (foregroundService != null) {
      foregroundService?.setDialogueBoost(false)
    }
  }

  // Dummy methods for compatibility
  @ReactMethod
  fun addListener(type: String?) {
    // Keep: Required for RN built in Event Emitter Calls.
  }

  /**
   * Intentionally a no-op, like addListener; it exists so the JS event emitter can call it without
   * an error.
   */
  @ReactMethod
  fun removeListeners(type: Int?) {
    // Keep: Required for RN built in Event Emitter Calls.
  }
}
