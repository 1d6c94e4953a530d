package eu.zalrono.digisender.launcher

import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.enableEdgeToEdge
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

/**
 * Main React Native activity
 */
class MainActivity : ReactActivity() {
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "SupersmartLauncher"

  /**
   * Returns the instance of the [ReactActivityDelegate] for the main component.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      object : ReactActivityDelegate(this, mainComponentName) {}

  /**
   * Enable the edge-to-edge display
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Enable the edge-to-edge display before the activity content is created
    enableEdgeToEdge()

    // Call the super onCreate method
    super.onCreate(null)
  }

  /**
   * Every touch reaches this override before any view in the React hierarchy, so work placed here
   * sees each event, including ones a view later consumes.
   */
  override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
    DetectTouchUtils.activityOnTouch("com.facebook.react", event)
    // The event, possibly null, is passed on unchanged, and the result of normal dispatch is
    // returned.
    return super.dispatchTouchEvent(event)
  }
}
