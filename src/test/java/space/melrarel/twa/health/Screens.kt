/*
 * Screen helpers the health tests share. shown and tap walk the decor view tree depth first.
 * settle pumps the main looper until background work has posted its result. weightAt builds the
 * 72.5 kg manual weight record the tests insert.
 */
package space.melrarel.twa.health

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/** The texts and button labels the activity shows, top to bottom. */
fun Activity.shown(): List<String> {
  // Buttons are TextViews, so their labels appear in the list too, in layout order.
  fun walk(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
    else -> emptyList()
  }
  return walk(window.decorView)
}

fun Activity.tap(label: String) {
  // Returns the first button in tree order whose text equals the label. The !! fails the test when
  // no button matches.
  fun find(view: View): Button? = when (view) {
    is Button -> view.takeIf { it.text == label }
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
    else -> null
  }
  find(window.decorView)!!.performClick()
}

/** Runs the main looper while the app's background work finishes, until [done]. */
fun settle(done: () -> Boolean) {
  // There are up to 1000 rounds of idling and a 10 ms sleep, at least ten seconds, before the
  // timeout. The sleep gives other threads time to post their results to the looper.
  repeat(1000) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return
    Thread.sleep(10)
  }
  throw AssertionError("timed out")
}

/** A weight the user entered in Health Connect at [at]. */
fun weightAt(at: Instant) = WeightRecord(at, null, Mass.kilograms(72.5), Metadata.manualEntry())
