/*
 * Drives the health link screens end to end. Each test opens HealthActivity from a deep link
 * carrying a token, taps buttons by label, answers the Health Connect permission request through
 * the stub, and waits on the main looper until the page text changes. A SyncServer for token T
 * starts with each test instance and is closed after it. Tests close it, or start one for another
 * token, to make a send fail or the link expire. RationaleActivity is checked for how Health
 * Connect reaches it.
 */
package space.melrarel.twa.health

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.stubs.stub
import androidx.health.connect.client.units.Pressure
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import space.melrarel.twa.stubs.ShadowHealthConnectClient
import space.melrarel.twa.stubs.SyncServer
import java.time.Instant
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HealthActivityTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  /**
   * JUnit builds a new instance per test, so each test gets its own server listening before any
   * screen opens.
   */
  private val server = SyncServer("T")

  @Before
  fun phone() = ShadowHealthConnectClient.reset()

  @After
  fun stop() = server.close()

  /**
   * The query follows health? as given, so an empty string makes a link with no token.
   */
  private fun open(query: String) = Robolectric.buildActivity(
    HealthActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("patientdot://health?$query")),
  ).setup().get()

  private fun read(type: kotlin.reflect.KClass<out androidx.health.connect.client.records.Record>) =
    HealthPermission.getReadPermission(type)

  /**
   * Pages are recognised by their opening words.
   */
  private fun HealthActivity.waitFor(text: String) = settle { shown().any { it.startsWith(text) } }

  @Test
  fun linkThenChooseReadingsSendsWhatWasAllowedToTheCareTeam() {
    val now = Instant.now()
    runBlocking {
      ShadowHealthConnectClient.client.insertRecords(listOf(
        weightAt(Instant.now().minusSeconds(3600)),
        BloodPressureRecord(now.minusSeconds(7200), null, Metadata.manualEntry(),
          Pressure.millimetersOfMercury(120.0), Pressure.millimetersOfMercury(80.0)),
        StepsRecord(now.minusSeconds(600), null, now, null, 4210, Metadata.manualEntry()),
      ))
    }
    val today = LocalDate.now().atStartOfDay()
    // The grouped daily aggregation is replaced with one bucket for today holding 4,210 steps. The
    // steps totals shown below come from that bucket.
    ShadowHealthConnectClient.client.overrides.aggregateGroupByPeriod = stub<List<AggregationResultGroupedByPeriod>>(listOf(AggregationResultGroupedByPeriod(
      AggregationResult(metrics = mapOf(StepsRecord.COUNT_TOTAL to 4210L)), today, today.plusDays(1), false)))
    val health = open("token=T")
    // Opening with token=T saves the token at once, before any permission is asked.
    assertEquals("T", HealthSync.token(context))

    health.tap("Choose readings")
    // The request asks for exactly HealthSync.READ_PERMISSIONS.
    assertEquals(HealthSync.READ_PERMISSIONS, shadowOf(health).lastRequestedPermission.requestedPermissions.toSet())
    ShadowHealthConnectClient.answer(health, setOf(read(WeightRecord::class), read(BloodPressureRecord::class), read(StepsRecord::class)))
    health.waitFor("You're connected.")

    // Readings arrive in the order steps, blood pressure, weight, not in insert order.
    assertEquals(listOf("steps", "blood_pressure", "weight"), server.readings.map { it.getString("type") })
    val shown = health.shown()
    assertTrue(shown.contains("You're connected. 3 readings from the last week went to your care team."))
    assertTrue(shown.contains("Sharing: Blood pressure, Weight, Steps"))
    val sources = shown.single { it.startsWith("In Health Connect, last 7 days:") }
    // Each source line names the type and the recording app's package. The 4210 steps are shown
    // with a thousands separator, and today and this week both read 4,210 from the one bucket.
    assertTrue(sources.contains("• Blood pressure — androidx.health.connect.test: 1 reading\n"))
    assertTrue(sources.contains("• Steps — androidx.health.connect.test: 4,210 today, 4,210 this week\n"))
  }

  @Test
  fun screensWithoutHealthConnectOrWithoutALink() {
    ShadowHealthConnectClient.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
    // token= with nothing after it saves no token.
    val missing = open("token=")
    assertNull(HealthSync.token(context))
    missing.tap("Get Health Connect")
    // The install button opens the store listing through a market URI.
    assertEquals(Uri.parse("market://details?id=com.google.android.apps.healthdata"), shadowOf(missing).nextStartedActivity.data)
    missing.tap("Not now")
    assertTrue(missing.isFinishing)

    ShadowHealthConnectClient.sdkStatus = HealthConnectClient.SDK_AVAILABLE
    // Health Connect is available again but there is no token, so the page explains how to link
    // instead.
    val unlinked = open("")
    assertTrue(unlinked.shown().any { it.startsWith("Open PatientDot, go to Settings") })
  }

  @Test
  fun nothingAllowedExpiredLinkAndFailedSendEachHaveTheirPage() {
    val nothing = open("token=T")
    nothing.tap("Choose readings")
    // An empty grant set leads to the page for nothing shared.
    ShadowHealthConnectClient.answer(nothing, emptySet())
    nothing.waitFor("Nothing is shared yet.")

    ShadowHealthConnectClient.permissions.grantPermission(read(WeightRecord::class))
    runBlocking { ShadowHealthConnectClient.client.insertRecords(listOf(weightAt(Instant.now().minusSeconds(3600)))) }
    // Weight is granted and a reading exists, but the server is gone, so the send fails.
    server.close()
    val down = open("token=T")
    down.tap("Choose readings")
    ShadowHealthConnectClient.answer(down, setOf(read(WeightRecord::class)))
    down.waitFor("We couldn't send your readings just now.")
    SyncServer("T").use {
      // Try again resends from the same page, now to a live server for T.
      down.tap("Try again")
      down.waitFor("You're connected.")
    }

    // A server for another token refuses T, which shows the expired page and clears the saved
    // token.
    SyncServer("other").use {
      val expired = open("token=T")
      expired.tap("Choose readings")
      ShadowHealthConnectClient.answer(expired, setOf(read(WeightRecord::class)))
      expired.waitFor("This connection has expired.")
      assertNull(HealthSync.token(context))
    }
  }

  @Test
  fun rationaleOpensFromHealthConnectAndDoneFinishesIt() {
    val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(context.packageName)
    // Health Connect starts the rationale by this action within the app's package, and
    // resolveActivity shows that the manifest routes it to RationaleActivity.
    val component = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
    assertEquals(RationaleActivity::class.java.name, component.name)
    val rationale = Robolectric.buildActivity(RationaleActivity::class.java, intent).setup().get()
    assertTrue(rationale.shown().contains("Your readings, shared with your care team"))
    rationale.tap("Done")
    assertTrue(rationale.isFinishing)
  }
}
