/*
 * The service keeps one ExoPlayer and all playback state on the main looper. Every public method
 * goes through onMain, so neither callers on other threads nor the worker threads started here
 * touch the player off that looper. radioURL records the station, fetches artwork on one thread
 * and, for live streams, checks the URL with StreamValidator on another thread before load
 * prepares and plays it. The player listener turns player changes into state, duration, time and
 * metadata callbacks and keeps the foreground notification current; the notification's buttons
 * come back through onStartCommand. Effects are created lazily on the session id made in onCreate,
 * and release frees the player and the effects together.
 */
package com.bridenix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

/**
 * Plays live streams and on-demand audio through ExoPlayer as a foreground media service, applies
 * audio effects on its own audio session and reports every event to its owner through
 * [ReceiverCallback].
 */
class RadioPlayerService : Service() {

  /**
   * Handed out by onBind so that a client in the same process gets this service object directly.
   */
  inner class LocalBinder : Binder() {
    val service: RadioPlayerService
      get() = this@RadioPlayerService
  }

  private val binder = LocalBinder()
  /**
   * Everything posted here runs on the main looper: onMain blocks from other threads, the results
   * of the worker threads and the time ticker.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private lateinit var audioManager: AudioManager
  /**
   * Stays unset until onCreate generates an id; the player and every effect share that id, so the
   * effects act on the player's output.
   */
  private var audioSessionId = C.AUDIO_SESSION_ID_UNSET
  private var callback: ReceiverCallback? = null
  internal var player: ExoPlayer? = null
  private var manualPause = false
  /**
   * Keyed by the exact URI string. A URI with no entry splits its titles on
   * DEFAULT_METADATA_SEPARATOR.
   */
  private val metadataSeparators = HashMap<String, String>()
  /**
   * Set by radioURL before the load is queued, so onMediaMetadataChanged looks up the separator of
   * the item now loading.
   */
  private var currentUri = ""
  private var isNonStream = false
  /**
   * The last duration sent. radioURL resets it to TIME_UNSET, so each new item reports its
   * duration once.
   */
  private var knownDuration = C.TIME_UNSET
  private var stationName = ""
  private var trackName = ""
  /**
   * Changed only by setBitmap. An empty imgUri leaves the previous station's artwork in place.
   */
  private var artwork: Bitmap? = null
  /**
   * Becomes true on the first startForeground and false in killReceiver. While it is true, the
   * notification is refreshed even when playback is paused.
   */
  private var inForeground = false
  internal var equalizer: Equalizer? = null
  internal var bassBoost: BassBoost? = null
  internal var dialogueBoost: LoudnessEnhancer? = null

  /**
   * Reports the position once a second while the player is playing. The ticker stops rescheduling
   * itself as soon as playback stops, and the listener starts it again on the next play.
   */
  private val timeTicker = object : Runnable {
    override fun run() {
      val player = player ?: return
      if (player.isPlaying) {
        callback?.callbackTime(player.currentPosition)
        mainHandler.postDelayed(this, 1000)
      }
    }
  }

  private val playerListener = object : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
      if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_IS_PLAYING_CHANGED)) {
        computeAndSendStateEvent()
        updateNotification()
      }
      if (events.contains(Player.EVENT_IS_PLAYING_CHANGED) && player.isPlaying) {
        // Removing any pending tick first keeps a single chain, so repeated play events never
        // double the once-a-second reports.
        mainHandler.removeCallbacks(timeTicker)
        mainHandler.post(timeTicker)
      }
      // Checked on every batch of events. Comparing with knownDuration sends each newly known
      // duration only once; live streams skip this check entirely.
      if (isNonStream && player.duration != C.TIME_UNSET && player.duration != knownDuration) {
        knownDuration = player.duration
        callback?.callbackDuration(knownDuration.toInt())
      }
    }

    override fun onPlayerError(error: PlaybackException) {
      // When the exception carries no message, the error code name is sent instead.
      callback?.callbackError(error.message ?: error.errorCodeName)
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
      // An item with no title sends nothing and keeps the previous trackName.
      val title = mediaMetadata.title?.toString() ?: return
      // With the default " - ", "Artist - Title" splits at the first separator into artist
      // "Artist" and track "Title". With "|", "Band | Song - Live" gives "Band" and "Song - Live".
      // A title without the separator becomes the track, with an empty artist.
      val separator = metadataSeparators[currentUri] ?: DEFAULT_METADATA_SEPARATOR
      val at = title.indexOf(separator)
      val artist = if (at < 0) "" else title.substring(0, at).trim()
      trackName = if (at < 0) title.trim() else title.substring(at + separator.length).trim()
      callback?.callbackMetadata(artist, trackName)
      // trackName is the notification's content text, so the notification is refreshed here.
      updateNotification()
    }
  }

  /**
   * The session id and the channel must exist before any player, effect or notification is made.
   */
  override fun onCreate() {
    super.onCreate()
    audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
    audioSessionId = audioManager.generateAudioSessionId()
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
      NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
    )
  }

  override fun onBind(intent: Intent?): IBinder = binder

  /**
   * Handles the notification's buttons. Play and Stop only tell the callback, leaving the player
   * to whatever the callback does. Pause first pauses here as a manual pause. Intents with no
   * action or another action do nothing.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_PLAY -> callback?.callbackPlay()
      ACTION_PAUSE -> {
        pause(true)
        callback?.callbackPause()
      }
      ACTION_STOP -> callback?.callbackStop()
    }
    // If the system kills the service, it does not recreate it with a null intent.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    release()
    super.onDestroy()
  }

  fun setCallback(callback: ReceiverCallback) {
    this.callback = callback
  }

  /** Runs [block] on the main looper, where ExoPlayer lives: at once there, posted from elsewhere. */
  private fun onMain(block: () -> Unit) {
    // On the main thread the block runs synchronously, so its effects are visible as soon as the
    // call returns. From any other thread it runs later and returns nothing to the caller, which
    // is why getRadioState takes a callback.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
  }

  /**
   * A second call keeps the existing player, so the listener is attached only once. The player
   * gets the pre-generated session id so that the effects reach its audio.
   */
  fun initPlayer() = onMain {
    if (player == null) {
      player = ExoPlayer.Builder(this).build().also {
        it.setAudioSessionId(audioSessionId)
        it.addListener(playerListener)
      }
    }
  }

  /**
   * Both the field updates and the load go through the main looper in order, so the metadata and
   * duration logic of the new item always sees its URI and its reset knownDuration. Artwork runs
   * independently and can arrive before or after playback starts.
   */
  fun radioURL(uri: String, name: String, imgUri: String, isNonStream: Boolean) {
    onMain {
      currentUri = uri
      stationName = name
      this.isNonStream = isNonStream
      knownDuration = C.TIME_UNSET
    }
    if (imgUri.isNotEmpty()) {
      thread(name = "RadioPlayerArtwork") {
        val bitmap = try {
          // A malformed URL throws MalformedURLException, which is an IOException, so it also ends
          // as null, as do bytes that BitmapFactory cannot decode.
          URL(imgUri).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
          Log.w(TAG, "Artwork not loaded: ${e.message}")
          null
        }
        // Runs on the artwork thread, not on main, and hands the bitmap, which may be null, to the
        // callback rather than to setBitmap.
        callback?.callbackBitmapTask(bitmap)
      }
    }
    // On-demand media skip the validator and load at once.
    if (isNonStream) {
      onMain { load(uri) }
    } else {
      // The validator blocks for up to seconds, so it runs on a thread of its own.
      thread(name = "StreamValidator") {
        val result = StreamValidator.validate(uri)
        onMain {
          // A rejected stream never reaches the player, which stays as it was. A null error is
          // sent as an empty string.
          if (result.isValid) load(uri) else callback?.callbackViolation(result.error.orEmpty())
        }
      }
    }
  }

  /**
   * Does nothing before initPlayer. It replaces any current item, then prepares and starts it; the
   * listener reports buffering and then playing on the way.
   */
  private fun load(uri: String) {
    val player = player ?: return
    player.setMediaItem(MediaItem.fromUri(uri))
    player.prepare()
    manualPause = false
    player.play()
  }

  /**
   * Applies from the next metadata event of that exact URI string, whether it is set before or
   * after the URI's radioURL.
   */
  fun radioURLWithMetadataSeparator(uri: String, metadataSeparator: String) = onMain {
    metadataSeparators[uri] = metadataSeparator
  }

  /**
   * After stop or an error the player is idle but keeps its item, so it must be prepared again
   * before play can start. With no item, play only records the wish to play.
   */
  fun play() = onMain {
    val player = player ?: return@onMain
    manualPause = false
    if (player.playbackState == Player.STATE_IDLE && player.mediaItemCount > 0) player.prepare()
    player.play()
  }

  fun pause(isManualPause: Boolean) = onMain {
    manualPause = isManualPause
    player?.pause()
  }

  /**
   * Drops the loaded data but keeps the media item, leaving the player idle; play then prepares it
   * again.
   */
  fun stop(isManualStop: Boolean) = onMain {
    manualPause = isManualStop
    player?.stop()
  }

  fun setManualPause(isManualPause: Boolean) = onMain {
    manualPause = isManualPause
  }

  fun seek(millis: Int) = onMain {
    player?.seekTo(millis.toLong())
  }

  fun fastForward(millis: Int) = onMain {
    player?.let { it.seekTo(it.currentPosition + millis) }
  }

  fun rewind(millis: Int) = onMain {
    // The position is clamped at 0. Rewinding 60000 from 15000 would give -45000, so the seek goes
    // to 0.
    player?.let { it.seekTo((it.currentPosition - millis).coerceAtLeast(0)) }
  }

  /**
   * The order of the checks settles overlaps. isPlaying is false while buffering, so an item about
   * to play reports buffering. READY without playing reports paused. IDLE, whether after stop or
   * an error, and a missing player both report stopped.
   */
  fun computeAndSendStateEvent() = onMain {
    val player = player
    val state = when {
      player == null -> "stopped"
      player.isPlaying -> "playing"
      player.playbackState == Player.STATE_BUFFERING -> "buffering"
      player.playbackState == Player.STATE_READY -> "paused"
      player.playbackState == Player.STATE_ENDED -> "ended"
      else -> "stopped"
    }
    callback?.callbackStateChange(state)
  }

  /**
   * Passes the raw Player state constant, which is STATE_IDLE when there is no player.
   */
  fun getRadioState(callback: (Int) -> Unit) = onMain {
    callback(player?.playbackState ?: Player.STATE_IDLE)
  }

  /**
   * Everything is freed before the service leaves the foreground. With player null and
   * inForeground false, updateNotification returns at once afterwards, so the notification cannot
   * come back.
   */
  fun killReceiver() = onMain {
    release()
    stopForeground(STOP_FOREGROUND_REMOVE)
    inForeground = false
    stopSelf()
  }

  /**
   * Shared by killReceiver and onDestroy. The pending tick is removed first. Each field is nulled
   * after it is released, so a second run finds nothing left to free.
   */
  private fun release() {
    mainHandler.removeCallbacks(timeTicker)
    player?.release()
    player = null
    equalizer?.release()
    equalizer = null
    bassBoost?.release()
    bassBoost = null
    dialogueBoost?.release()
    dialogueBoost = null
  }

  // Audio settings: the effects sit on the service's own audio session, so they work before the
  // player exists.

  fun initEqualizer() = onMain {
    // Created on first use and kept. Later calls only enable it again and report its bands again.
    val equalizer = equalizer ?: Equalizer(0, audioSessionId).also { equalizer = it }
    equalizer.enabled = true
    // bandLevelRange holds the lowest and highest band level in millibels. The volumes are the
    // music stream's index range, for example 0 to 15 in the tests.
    callback?.callbackBands(
      equalizer.numberOfBands,
      equalizer.bandLevelRange[0],
      equalizer.bandLevelRange[1],
      audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
      audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
    )
  }

  /**
   * Does nothing before initEqualizer. The level is in millibels, within the range reported there.
   */
  fun setEqualizerBand(band: Short, level: Short) = onMain {
    equalizer?.setBandLevel(band, level)
  }

  /**
   * Maps a stream index onto the player's 0 to 1 gain. For example, with min 0 and max 15, volume
   * 5 gives 5/15 ≈ 0.333. Without a player it does nothing.
   */
  fun setMasterVolume(volume: Short) = onMain {
    val min = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    player?.volume = (volume - min).toFloat() / (max - min)
  }

  fun setSystemVolume(volume: Short) = onMain {
    // Flags 0 changes the index without showing the system volume UI. The value reported is read
    // back from the system, so it reflects what the system accepted rather than what was asked.
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume.toInt(), 0)
    callback?.callbackVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
  }

  fun enableSpatialAudio() = setSpatialization(C.SPATIALIZATION_BEHAVIOR_AUTO)

  fun disableSpatialAudio() = setSpatialization(C.SPATIALIZATION_BEHAVIOR_NEVER)

  private fun setSpatialization(behavior: Int) = onMain {
    // Rebuilds the whole attribute set, with media usage and music content, varying only the
    // spatialization behavior. false means the player does not manage audio focus.
    player?.setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .setSpatializationBehavior(behavior)
        .build(),
      false
    )
    // Reports the device's immersive level and whether the spatializer is on; this call changes
    // neither.
    val spatializer = audioManager.spatializer
    callback?.callbackDebug(spatializer.immersiveAudioLevel, spatializer.isEnabled)
  }

  fun setBassBoost(enabled: Boolean) = onMain {
    // The strength is set on every call, even when disabling, at 1000, the top of BassBoost's 0 to
    // 1000 scale.
    val bassBoost = bassBoost ?: BassBoost(0, audioSessionId).also { bassBoost = it }
    bassBoost.setStrength(BASS_BOOST_STRENGTH)
    bassBoost.enabled = enabled
    callback?.callbackBassBoost(enabled)
  }

  fun setDialogueBoost(enabled: Boolean) = onMain {
    // The target gain is in millibels, so 600 is 6 dB. Unlike bass boost, no callback reports the
    // change.
    val dialogueBoost = dialogueBoost ?: LoudnessEnhancer(audioSessionId).also { dialogueBoost = it }
    dialogueBoost.setTargetGain(DIALOGUE_BOOST_GAIN_MB)
    dialogueBoost.enabled = enabled
  }

  // Foreground notification

  fun setBitmap(bitmap: Bitmap?) = onMain {
    // A null bitmap clears the large icon. If the notification is already up, the change shows at
    // once.
    artwork = bitmap
    updateNotification()
  }

  /** Puts the service in the foreground once it plays, and refreshes the notification from then on. */
  private fun updateNotification() {
    // Before the first play nothing is posted. Once the service is in the foreground, pauses keep
    // the notification and go on refreshing it.
    if (!inForeground && player?.isPlaying != true) return
    val notification = Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(stationName)
      .setContentText(trackName)
      .setLargeIcon(artwork)
      .addAction(notificationAction(ACTION_PLAY, "Play"))
      .addAction(notificationAction(ACTION_PAUSE, "Pause"))
      .addAction(notificationAction(ACTION_STOP, "Stop"))
      .build()
    // Each call replaces the notification under the same id, so only one ever exists. The type
    // passed must be one declared for the service in the manifest, or the platform throws.
    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    inForeground = true
  }

  private fun notificationAction(action: String, title: String): Notification.Action {
    // Tapping a button delivers its intent to this service's onStartCommand. The actions differ,
    // so each button gets its own PendingIntent, and FLAG_IMMUTABLE keeps its content fixed.
    val intent = PendingIntent.getService(
      this, action.hashCode(), Intent(this, RadioPlayerService::class.java).setAction(action),
      PendingIntent.FLAG_IMMUTABLE
    )
    return Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_notification), title, intent)
      .build()
  }

  companion object {
    private const val TAG = "RadioPlayerService"
    private const val CHANNEL_ID = "radio_player"
    private const val NOTIFICATION_ID = 1
    private const val DEFAULT_METADATA_SEPARATOR = " - "
    private const val BASS_BOOST_STRENGTH: Short = 1000
    private const val DIALOGUE_BOOST_GAIN_MB = 600
    private const val ACTION_PLAY = "com.bridenix.action.PLAY"
    private const val ACTION_PAUSE = "com.bridenix.action.PAUSE"
    private const val ACTION_STOP = "com.bridenix.action.STOP"
  }
}
