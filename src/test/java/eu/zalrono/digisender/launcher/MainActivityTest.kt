/*
 * Launches the app through RadioApp and checks two points of the wiring. The module named
 * RadioPlayer exists and has bound exactly one service connection, and a touch on the activity is
 * logged by the DetectTouchUtils hook with a React class in its message.
 */
package eu.zalrono.digisender.launcher

import android.view.MotionEvent
import androidx.media3.common.Player
import com.bridenix.RadioApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchRegistersTheRadioModuleWhichBindsTheService() {
    val app = RadioApp()
    assertEquals("RadioPlayer", app.module.name)
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.size)
    // 4 would mean no service bound
    assertEquals(Player.STATE_IDLE, app.radioState())
    app.destroy()
  }

  @Test
  fun touchesReachTheAdSdkHookFirst() {
    val app = RadioApp()
    app.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    // single() also proves that the hook logged the touch only once.
    assertTrue(ShadowLog.getLogsForTag("DetectTouchUtils").single().msg.contains("com.facebook.react"))
    app.destroy()
  }
}
