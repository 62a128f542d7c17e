/*
 * Runs a short flow that gets Health Connect read access and sends readings to the server once.
 * onCreate stores any token from the launch link and then calls start(), which shows one of three
 * screens: install Health Connect, link first, or choose readings. Choosing readings builds the
 * permission set and opens the system request. Its result callback runs afterAsking, which may
 * seed data, schedules background sync if that permission came back, and then calls send(). Every
 * screen begins with page.clear(), so each redraw replaces what was shown before.
 */
package space.melrarel.twa.health

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The companion screen to the web "Share health data through the app" switch. It asks for
 * Health Connect read access, sends readings once, and reports only what it has observed.
 */
class HealthActivity : ComponentActivity() {

  private lateinit var page: Page
  private lateinit var ask: ActivityResultLauncher<Set<String>>

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    page = Page(this)
    // Registered in onCreate, before the activity starts, because result launchers cannot be
    // registered later; the lambda receives only the permissions that were granted.
    ask = registerForActivityResult(PermissionController.createRequestPermissionResultContract()) {
      granted ->
      // Continue with the set the user actually approved.
      lifecycleScope.launch { afterAsking(granted) }
    }

    // The dashboard hands over a credential in the launch link's "token" parameter; never log it.
    intent?.data?.getQueryParameter("token")?.takeIf { it.isNotBlank() }?.let {
      // Saved before start() runs, so the token check there already sees a credential that arrived
      // in this launch.
      HealthSync.setToken(this, it)
    }

    start()
  }

  private fun start() {
    page.clear()
    page.title("Health Connect")

    // Availability is checked before the token, so a phone without Health Connect gets the install
    // screen even when it was opened with a link.
    if (!HealthSync.available(this)) {
      page.text(
        "Health Connect isn't set up on this phone yet. It's Google's free app that keeps readings from your other health apps in one place.",
      )
      page.button("Get Health Connect") {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata")))
      }
      page.button("Not now", primary = false) { finish() }
      return
    }

    if (HealthSync.token(this) == null) {
      // Opened without linking: there is no credential to send with.
      page.text(
        "Open PatientDot, go to Settings → Preferences and tap Connect next to Health Connect.",
      )
      page.button("Done") { finish() }
      return
    }

    page.text(
      "Share readings your phone already has, like steps, sleep, blood pressure, weight and glucose, with your care team. You choose which ones on the next screen.",
    )
    page.button("Choose readings") { lifecycleScope.launch { askForReadings() } }
    page.button("Not now", primary = false) { finish() }
  }

  /**
   * Rebuilt on every request, so tapping the button again asks for the full set, including
   * anything the user declined earlier.
   */
  private var wanted: Set<String> = HealthSync.READ_PERMISSIONS

  private suspend fun askForReadings() {
    val client = HealthConnectClient.getOrCreate(this)
    // Background reading is only requested where Health Connect supports it.
    wanted = HealthSync.READ_PERMISSIONS +
      (if (HealthSync.backgroundSupported(client)) setOf("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND") else emptySet()) +
      Seed.permissions()
    ask.launch(wanted)
  }

  private suspend fun afterAsking(granted: Set<String>) {
    // They may have approved only some, or none. Say what is actually shared, nothing more.
    if (Seed.wanted(intent)) Seed.write(this)
    // Without the background permission, nothing is scheduled and readings are sent only by this
    // one-time send.
    if ("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" in granted) HealthSync.schedule(this)
    send()
  }

  /** Send once now and report how many readings were found and what reached the server. */
  private suspend fun send() {
    page.clear()
    page.title("Health Connect")
    page.text("Sending your readings…", faint = true)

    // syncNow suspends while the "Sending…" text stays on screen; the page is cleared again once
    // it returns.
    val sent = HealthSync.syncNow(this)

    page.clear()
    page.title("Health Connect")

    // The three non-success results each return early, which leaves Sent as the only case that
    // reaches the cast below.
    if (sent == HealthSync.Result.NothingAllowed) {
      page.text(
        "Nothing is shared yet. You can choose readings whenever you're ready.",
      )
      page.button("Choose readings") { lifecycleScope.launch { askForReadings() } }
      page.button("Not now", primary = false) { finish() }
      return
    }

    if (sent == HealthSync.Result.NeedsLink) {
      page.text(
        "This connection has expired. Open PatientDot, go to Settings → Preferences and tap Connect again.",
      )
      page.button("Done") { finish() }
      return
    }

    if (sent is HealthSync.Result.Failed) {
      page.text(
        "We couldn't send your readings just now. Check your internet connection and try again.",
      )
      // Retries only the send, because the permissions were already settled on the system screen.
      page.button("Try again") { lifecycleScope.launch { send() } }
      page.button("Not now", primary = false) { finish() }
      return
    }

    // The reading types the user has granted read access to.
    val ok = sent as HealthSync.Result.Sent
    // Granted permissions are read again here, because send() is also reached from "Try again",
    // which gets no granted set.
    val granted = HealthConnectClient.getOrCreate(this).permissionController.getGrantedPermissions()
    // Each TYPES entry is a pair: first gives the read permission to test and second is the label
    // shown. With read access to two entries labelled A and B, the line reads "Sharing: A, B".
    val allowed = HealthSync.TYPES
      .filter { HealthPermission.getReadPermission(it.first) in granted }
      .joinToString(", ") { it.second }

    page.text(
      when {
        // This case comes first, so only a first sync that found nothing gets the "no readings
        // yet" wording. Later syncs that find nothing fall through to saved == 0. With saved = 3,
        // the last branch reads "3 readings".
        ok.found == 0 && ok.first -> "You're connected. There are no readings from the last week yet; new ones will go to your care team as they come in."
        ok.saved == 0 -> "You're connected. Your care team already has your latest readings."
        else -> "You're connected. ${ok.saved} ${if (ok.saved == 1) "reading" else "readings"} from the last week went to your care team."
      },
    )
    page.text("Sharing: $allowed", faint = true)

    // Each source is listed on its own bullet line; an empty list shows the hint about turning on
    // sharing instead.
    val sources = HealthSync.sources(this)

    page.text(
      if (sources.isEmpty())
        "Health Connect has no readings from the last 7 days yet. In Google Health (or Samsung Health, Fitbit), turn on sharing with Health Connect."
      else
        "In Health Connect, last 7 days:\n" + sources.joinToString("\n") { "• $it" } +
          "\n\nMissing an app? Turn on its sharing with Health Connect. Two apps counting the same steps? Health Connect keeps the one at the top of App priority (Settings → Health Connect → Data and access → Steps).",
      faint = true,
    )
    page.button("Back to PatientDot") { finish() }
    page.button("Change what's shared", primary = false) { lifecycleScope.launch { askForReadings() } }
  }
}
