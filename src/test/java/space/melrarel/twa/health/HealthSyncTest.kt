/*
 * Unit tests of HealthSync.syncNow against the Health Connect test client and a SyncServer for
 * token T. They cover how records and daily aggregates become typed readings, how exercise and
 * sleep are reshaped, how batching and the last_sync cursor behave, and how far back each sync
 * reads. Every test starts with a reset stub and token T saved. Expected readings are found by
 * filtering what the server received by type. The clock and day are read once per instance so that
 * inserted offsets and asserted days share one reference.
 */
package space.melrarel.twa.health

import android.content.Context
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.stubs.stub
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Pressure
import androidx.health.connect.client.units.Temperature
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import space.melrarel.twa.stubs.ShadowHealthConnectClient
import space.melrarel.twa.stubs.SyncServer
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class HealthSyncTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val server = SyncServer("T")
  private val now = Instant.now()
  private val today = LocalDate.now()
  private val zone = ZoneId.systemDefault()

  @Before
  fun linked() {
    ShadowHealthConnectClient.reset()
    HealthSync.setToken(context, "T")
  }

  @After
  fun stop() = server.close()

  private fun grant(vararg types: KClass<out Record>) =
    ShadowHealthConnectClient.permissions.grantPermissions(types.map { HealthPermission.getReadPermission(it) }.toSet())

  private fun insert(vararg records: Record) = runBlocking { ShadowHealthConnectClient.client.insertRecords(records.toList()) }

  private fun sync() = runBlocking { HealthSync.syncNow(context) }

  private fun weight(ago: Duration) = weightAt(now - ago)

  /** Health Connect's daily aggregation of [metric]: a value, or none, for the local day so many days back. */
  @Suppress("UNCHECKED_CAST")
  private fun aggregates(metric: AggregateMetric<*>, byDaysBack: Map<Long, Any?>) {
    // Replaces the grouped aggregation with one bucket per map entry, each running from one local
    // midnight to the next. A null value makes a bucket with no metric. For example, 1 to 2.5
    // miles gives a bucket for yesterday.
    ShadowHealthConnectClient.client.overrides.aggregateGroupByPeriod = stub<List<AggregationResultGroupedByPeriod>>(
      byDaysBack.map { (back, value) ->
        val day = today.minusDays(back).atStartOfDay()
        val metrics = if (value == null) emptyMap() else mapOf(metric as AggregateMetric<Any> to value)
        AggregationResultGroupedByPeriod(AggregationResult(metrics = metrics), day, day.plusDays(1), false)
      })
  }

  private fun readings(type: String) = server.readings.filter { it.getString("type") == type }

  @Test
  fun rawRecordsBecomeReadingsWithTheirKeysUnitsIdAndApp() {
    grant(WeightRecord::class, BloodPressureRecord::class, BodyTemperatureRecord::class)
    // Truncating leaves at.toString() with no sub-millisecond digits, so it can match the
    // measured_at string the sync sends.
    val at = now.truncatedTo(ChronoUnit.MILLIS).minusSeconds(600)
    insert(
      weightAt(at),
      BloodPressureRecord(at, null, Metadata.manualEntry(), Pressure.millimetersOfMercury(120.0), Pressure.millimetersOfMercury(80.0)),
      BodyTemperatureRecord(at, null, Metadata.manualEntry(), Temperature.celsius(37.2)),
    )
    assertEquals(HealthSync.Result.Sent(3, 3, true), sync())

    fun expect(type: String, values: String) {
      val reading = readings(type).single()
      // app is the data origin package the test client gives the records inserted through it.
      assertEquals("androidx.health.connect.test", reading.getString("app"))
      assertEquals(at.toString(), reading.getString("measured_at"))
      assertEquals(false, reading.getString("id").isEmpty())
      assertEquals(JSONObject(values).toString(), reading.getJSONObject("values").toString())
    }
    // Weight and temperature carry a unit key, while blood pressure carries systolic and
    // diastolic.
    expect("weight", """{"weight":72.5,"unit":"kg"}""")
    expect("blood_pressure", """{"systolic":120,"diastolic":80}""")
    expect("temperature", """{"temperature":37.2,"unit":"C"}""")
  }

  @Test
  fun dailyAggregationsGiveOneReadingPerLocalDayWithAValue() {
    grant(DistanceRecord::class)
    // Yesterday has 2.5 miles and the day before has no value, so exactly one distance reading
    // results. measured_at is the end of that day, today's local midnight.
    aggregates(DistanceRecord.DISTANCE_TOTAL, mapOf(1L to Length.miles(2.5), 2L to null))
    sync()
    val distance = readings("distance").single()
    assertEquals(JSONObject().put("miles", 2.5).put("date", today.minusDays(1)).toString(), distance.getJSONObject("values").toString())
    assertEquals(today.atStartOfDay(zone).toInstant().toString(), distance.getString("measured_at"))
  }

  @Test
  fun exerciseIsTheTrailingSevenDayMinutesOfEachDay() {
    grant(ExerciseSessionRecord::class)
    // Days 1, 3 and 5 back hold 30 minutes each, and each of 30 days gets its trailing seven-day
    // sum. Today's window covers days 0 to 6 back, giving 90. The window for two days back covers
    // days 2 to 8, giving 60. The window for twelve days back covers days 12 to 18, giving 0.
    aggregates(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL, listOf(1L, 3L, 5L).associateWith { Duration.ofMinutes(30) })
    sync()
    val minutes = readings("active_minutes").associate { it.getJSONObject("values").let { v -> v.getString("date") to v.getLong("minutes") } }
    assertEquals(30, minutes.size)
    assertEquals(90L, minutes[today.toString()])
    assertEquals(60L, minutes[today.minusDays(2).toString()])
    assertEquals(0L, minutes[today.minusDays(12).toString()])
  }

  @Test
  fun sleepIsOneReadingPerWakeUpDate() {
    grant(SleepSessionRecord::class)
    val wake = today.minusDays(1)
    fun session(from: java.time.LocalDateTime, hours: Double) = from.atZone(zone).toInstant().let {
      SleepSessionRecord(it, null, it.plusSeconds((hours * 3600).toLong()), null, Metadata.manualEntry())
    }
    // From 23:00 the night before, 7 hours ends at 06:00 on the wake date. The 30-minute nap ends
    // at 13:30 the same date, making 7.5 hours. The 8 hours from 22:00 three days back ends on the
    // previous date.
    insert(session(wake.minusDays(1).atTime(23, 0), 7.0), session(wake.atTime(13, 0), 0.5), session(wake.minusDays(2).atTime(22, 0), 8.0))
    sync()
    val nights = readings("sleep").associate { it.getJSONObject("values").let { v -> v.getString("date") to v.getDouble("hours") } }
    assertEquals(mapOf(wake.toString() to 7.5, wake.minusDays(1).toString() to 8.0), nights)
    // measured_at is the latest end on that date, the nap's 13:30.
    assertEquals(wake.atTime(13, 30).atZone(zone).toInstant().toString(), readings("sleep").first { it.getJSONObject("values").getString("date") == wake.toString() }.getString("measured_at"))
  }

  @Test
  fun batchesOfTwoHundredAndTheCursorMovesOnlyWhenEveryBatchWent() {
    grant(WeightRecord::class)
    // The 450 weights are one to 450 minutes old.
    insert(*(1..450).map { weight(Duration.ofMinutes(it.toLong())) }.toTypedArray())
    server.close()
    // With no server the sync fails, and last_sync stays unset because not every batch went.
    assertEquals(HealthSync.Result.Failed("No connection"), sync())
    assertNull(HealthSync.lastSync(context))

    SyncServer("T").use { up ->
      assertEquals(HealthSync.Result.Sent(450, 450, true), sync())
      // 450 readings go in batches of 200, 200 and 50.
      assertEquals(listOf(200, 200, 50), up.batches)
    }
    // last_sync is set only after the last batch.
    assertEquals(false, HealthSync.lastSync(context) == null)
  }

  @Test
  fun firstSyncLooksBackThirtyDaysLaterOnesAtMostSevenWithADayOfOverlap() {
    grant(WeightRecord::class)
    insert(weight(Duration.ofDays(20)))
    sync()
    insert(weight(Duration.ofDays(3)), weight(Duration.ofHours(2)))
    sync()
    val prefs = context.getSharedPreferences("health_sync", Context.MODE_PRIVATE)
    prefs.edit().putString("last_sync", now.minus(Duration.ofDays(10)).toString()).commit()
    insert(weight(Duration.ofDays(9)), weight(Duration.ofDays(6)))
    sync()
    val sent = server.readings.map { Duration.between(Instant.parse(it.getString("measured_at")), now).toDays() }
    // The first sync reads 30 days back, so the 20-day-old weight goes. The next starts a day
    // before the fresh cursor, catching the 2-hour-old weight but not the 3-day-old one. With the
    // cursor moved 10 days back, the window is capped at 7 days, so the 3- and 6-day-old weights
    // go and the 9-day-old one does not.
    assertEquals(listOf(20L, 0L, 3L, 6L), sent)
  }
}
