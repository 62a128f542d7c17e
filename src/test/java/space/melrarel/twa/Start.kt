/*
 * Runs the same launch the tests use and prints the intent that was started, asserting nothing, so
 * it passes whenever the launch itself succeeds.
 */
package space.melrarel.twa

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, not a test: Robolectric is the phone. It starts AppLauncher from the
 * launcher's intent and prints the Trusted Web Activity intent that it hands the browser.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val context = RuntimeEnvironment.getApplication()
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val launcher = Robolectric.buildActivity(AppLauncher::class.java, launch).setup().get()
    // toUri(0) writes the data URI first, then the action, flags and extras after #Intent.
    println("AppLauncher handed the browser: " + shadowOf(launcher).nextStartedActivity.toUri(0))
  }
}
