/*
 * Reads health data from Health Connect on this device and posts it as JSON readings to a server,
 * with WorkManager jobs of SyncWorker as the trigger. onAppOpen and schedule queue those jobs.
 * syncNow checks the stored token and granted permissions, then sets the shared look-back span
 * days. It builds one array from per-day aggregations, per-wake-date sleep, trailing-week exercise
 * minutes and raw point records. The array is posted in batches, and the cursor and backfill flag
 * in shared preferences advance only after every batch succeeds. sources builds the per-app
 * summary for settings.
 */
package space.melrarel.twa.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.melrarel.twa.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

/**
 * The Health Connect bridge:
 *
 *  • the token the site stored and the sync cursor, kept in shared preferences,
 *  • the list of readings we offer,
 *  • reading those readings on this device,
 *  • posting them to the server in batches.
 */
object HealthSync {
    /** First sync looks this far back, once; then [HISTORY_DAYS]. */
    private const val BACKFILL_DAYS = 30L
    /**
     * Look-back once the backfill flag is set. syncNow copies one of these two spans into days,
     * and the summary helpers read days, so they cover the right range only when called after
     * syncNow has set it.
     */
    private const val HISTORY_DAYS = 7L

    /** Look-back span of the current sync, used by the daily aggregations. */
    private var days = HISTORY_DAYS

    /** Every readable type with the label shown to the user. */
    val TYPES: List<Pair<KClass<out Record>, String>> = listOf(
        BloodPressureRecord::class to "Blood pressure",
        WeightRecord::class to "Weight",
        BloodGlucoseRecord::class to "Blood glucose",
        OxygenSaturationRecord::class to "Oxygen",
        RestingHeartRateRecord::class to "Resting heart rate",
        BodyTemperatureRecord::class to "Temperature",
        StepsRecord::class to "Steps",
        SleepSessionRecord::class to "Sleep",
        ExerciseSessionRecord::class to "Exercise",
        DistanceRecord::class to "Walking distance",
        HydrationRecord::class to "Water",
        NutritionRecord::class to "Food (carbs, protein, sodium)",
        HeartRateRecord::class to "Heart rate",
        HeartRateVariabilityRmssdRecord::class to "Heart rate variability",
        RespiratoryRateRecord::class to "Breathing rate",
        BodyFatRecord::class to "Body fat",
        HeightRecord::class to "Height",
        Vo2MaxRecord::class to "VO2 max",
        ActiveCaloriesBurnedRecord::class to "Active calories",
        FloorsClimbedRecord::class to "Floors climbed",
    )

    /**
     * Interval types: sent as summaries over the last [days] days, never as
     * the raw record stream.
     */
    private val DAILY: Set<KClass<out Record>> = setOf(
        StepsRecord::class, // daily totals
        SleepSessionRecord::class, // per wake-up date
        ExerciseSessionRecord::class, // trailing 7-day minutes
        DistanceRecord::class,
        HydrationRecord::class,
        NutritionRecord::class,
        HeartRateRecord::class,
        ActiveCaloriesBurnedRecord::class,
        FloorsClimbedRecord::class,
    )

    /** Every read permission [TYPES] needs, requested in one shot. */
    val READ_PERMISSIONS: Set<String> =
        TYPES.map { HealthPermission.getReadPermission(it.first) }.toSet()

    /**
     * Preferences file holding the token, the last-sync instant as Instant.toString text, and the
     * backfill flag.
     */
    private const val PREFS = "health_sync"
    private const val TOKEN = "token"
    private const val LAST = "last_sync"
    /**
     * Key of the flag written true after the first fully successful sync; while it is false,
     * syncNow reads BACKFILL_DAYS back.
     */
    private const val BACKFILLED = "backfilled_30"
    /**
     * Readings per POST: 450 readings go out as batches of 200, 200 and 50.
     */
    private const val BATCH = 200

    /** Whether the Health Connect SDK is available on this device. */
    fun available(context: Context): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    /** Whether Health Connect lets us read in the background. */
    fun backgroundSupported(client: HealthConnectClient): Boolean =
        client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE

    /**
     * Null means not linked; onAppOpen and syncNow both stop early on null.
     */
    fun token(context: Context): String? = prefs(context).getString(TOKEN, null)

    /**
     * apply() writes to disk asynchronously, but a read in this process right after already sees
     * the new value.
     */
    fun setToken(context: Context, token: String) {
        prefs(context).edit().putString(TOKEN, token).apply()
    }

    /**
     * A missing or unparsable stored value yields null, which syncNow reports as a first run.
     */
    fun lastSync(context: Context): Instant? =
        prefs(context).getString(LAST, null)?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /**
     * Drops only the token. The cursor and backfill flag stay, so after relinking, syncs remain
     * incremental with at most HISTORY_DAYS of raw look-back instead of a new 30-day backfill.
     */
    private fun forget(context: Context) {
        prefs(context).edit().remove(TOKEN).apply()
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Queues a one-off sync when the app is opened, if linked and Health Connect is there. */
    @JvmStatic
    fun onAppOpen(context: Context) {
        // Skips queuing when unlinked or when Health Connect is missing, so no worker runs just to
        // return NeedsLink.
        if (token(context) == null || !available(context)) return
        val now = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(network())
            .build()
        // KEEP under a fixed name: opening the app again while this one-off job is still pending
        // or running adds no second job.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("health-sync-now", ExistingWorkPolicy.KEEP, now)
    }

    fun schedule(context: Context) {
        // The initial delay matches the period, so the first periodic run comes about six hours
        // after scheduling; onAppOpen covers the immediate sync.
        val work = PeriodicWorkRequestBuilder<SyncWorker>(6, TimeUnit.HOURS)
            .setInitialDelay(6, TimeUnit.HOURS)
            .setConstraints(network())
            .build()
        // KEEP leaves an already scheduled periodic job and its timing untouched, so repeated
        // calls do not restart the six-hour clock.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "health-sync",
            ExistingPeriodicWorkPolicy.KEEP,
            work,
        )
    }

    /**
     * Both jobs wait for a connected network, since every sync ends in HTTP posts.
     */
    private fun network() =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    /** What a sync produced. */
    sealed class Result {
        // saved is the sum of the server's per-batch saved counts, found is the number of readings
        // built, and first is true when no parsable cursor existed.
        data class Sent(val saved: Int, val found: Int, val first: Boolean) : Result()
        // Returned when no token is stored or when the server answered a batch with 401 or 403.
        object NeedsLink : Result()
        // Returned when none of the TYPES read permissions is granted; nothing is read or posted.
        object NothingAllowed : Result()
        // Carries the message of the first failed batch; the cursor is left unchanged.
        data class Failed(val message: String) : Result()
    }

    /**
     * Read what's allowed, since the last sync, and post it up.
     *
     * Cursor discipline: [LAST] advances only to [now] captured at the START
     * of the read, and only after every batch succeeds.
     */
    suspend fun syncNow(context: Context): Result {
        val token = token(context) ?: return Result.NeedsLink

        val client = HealthConnectClient.getOrCreate(context)
        // Permissions are re-read on every sync, so a type the user revokes drops out of allowed
        // at the next run.
        val granted = client.permissionController.getGrantedPermissions()
        val allowed = TYPES.filter { (type, _) ->
            HealthPermission.getReadPermission(type) in granted
        }.map { it.first }

        if (allowed.isEmpty()) return Result.NothingAllowed

        // Captured before any read, so records written while this sync runs fall after the stored
        // cursor and are read again next time.
        val now = Instant.now()
        val firstRun = lastSync(context) == null
        // days is set from this flag before any helper that reads it is called; the helpers take
        // no span argument.
        val backfilled = prefs(context).getBoolean(BACKFILLED, false)
        // Until the one-time backfill is done, look back BACKFILL_DAYS; then HISTORY_DAYS.
        days = if (!backfilled) BACKFILL_DAYS else HISTORY_DAYS
        // Before the backfill is done, raw records go back the full BACKFILL_DAYS from now.
        val since = if (!backfilled) {
            now.minus(Duration.ofDays(days))
        } else {
            // Overlap the last sync by a day, but look back no further than [days].
            val recentCutoff = now.minus(Duration.ofDays(days))
            // A missing cursor falls back to EPOCH so that maxOf picks recentCutoff.
            val lastWindow = lastSync(context)?.minus(Duration.ofDays(1)) ?: Instant.EPOCH
            // Example: a last sync two hours ago gives lastWindow 26 hours ago, later than the
            // 7-day cutoff, so since is 26 hours ago. A last sync ten days ago gives nine days
            // ago, so the cutoff wins.
            maxOf(recentCutoff, lastWindow)
        }

        // Summaries and raw records share this one array, so found counts both kinds.
        val readings = JSONArray()
        if (StepsRecord::class in allowed) {
            // Each summary helper returns one object per local day that has data, over the days
            // span set above.
            dailySteps(client, now).forEach { readings.put(it) }
        }
        if (SleepSessionRecord::class in allowed) {
            nightlySleep(client, now).forEach { readings.put(it) }
        }
        if (ExerciseSessionRecord::class in allowed) {
            weeklyExercise(client, now).forEach { readings.put(it) }
        }
        // Interval types: one summary reading per local day.
        // Distance is summed in miles.
        if (DistanceRecord::class in allowed) {
            // The lambda turns the aggregate into the number sent under unit; for example, a 3.2
            // km day gives about 1.99 miles.
            daily(client, now, DistanceRecord.DISTANCE_TOTAL, "distance", "miles") { it.inMiles }
                .forEach { readings.put(it) }
        }
        // Example: 0.5 L in a day gives 0.5 / 0.2366 ≈ 2.11 glasses.
        if (HydrationRecord::class in allowed) {
            // ~0.2366 L (8 fl oz) = one glass; sent as glasses.
            daily(client, now, HydrationRecord.VOLUME_TOTAL, "water", "glasses") { it.inLiters / 0.2366 }
                .forEach { readings.put(it) }
        }
        if (HeartRateRecord::class in allowed) {
            // The daily average bpm is a whole number and is widened to Double to fit the value
            // signature.
            daily(client, now, HeartRateRecord.BPM_AVG, "heart_rate_avg", "bpm") { it.toDouble() }
                .forEach { readings.put(it) }
        }
        if (ActiveCaloriesBurnedRecord::class in allowed) {
            daily(client, now, ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                "active_calories", "kcal") { it.inKilocalories }
                .forEach { readings.put(it) }
        }
        if (FloorsClimbedRecord::class in allowed) {
            // The floors aggregate is already a Double, so the lambda passes it through.
            daily(client, now, FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
                "floors", "floors") { it }
                .forEach { readings.put(it) }
        }
        if (NutritionRecord::class in allowed) {
            // Three separate aggregations, each with its own reading type per day, so a day
            // missing one nutrient still yields the others.
            daily(client, now, NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL, "carbs", "grams") { it.inGrams }
                .forEach { readings.put(it) }
            daily(client, now, NutritionRecord.PROTEIN_TOTAL, "protein", "grams") { it.inGrams }
                .forEach { readings.put(it) }
            daily(client, now, NutritionRecord.SODIUM_TOTAL, "sodium", "mg") { it.inMilligrams }
                .forEach { readings.put(it) }
        }
        // Single-reading types: every raw record since [since].
        allowed.filter { it !in DAILY }.forEach { type ->
            readAll(client, type, since).forEach { record ->
                toReading(record)?.let { readings.put(it) }
            }
        }

        // Adds what each reply reports, so it need not equal the number of readings sent.
        var saved = 0
        // Batches start at 0, 200, 400…, and minOf trims the last one. With zero readings the loop
        // does not run and the cursor still advances.
        for (start in 0 until readings.length() step BATCH) {
            val batch = JSONArray()
            for (i in start until minOf(start + BATCH, readings.length())) {
                batch.put(readings.get(i))
            }
            // The blocking request runs on the IO dispatcher and its result is matched as a Post.
            // On Unauthorized or Error the method returns at once: batches already posted stay
            // posted, the cursor stays put, and the next sync reads the same span again.
            when (val result = withContext(Dispatchers.IO) {
                SyncRequest(token, batch)()
            }) {
                is Post.Ok -> saved += result.saved
                is Post.Unauthorized -> {
                    // Dropping the token makes later onAppOpen calls queue nothing until setToken
                    // stores a new one.
                    forget(context)
                    return Result.NeedsLink
                }
                is Post.Error -> return Result.Failed(result.message)
            }
        }

        // Reached only when every batch returned Ok. It stores the start-of-read instant and marks
        // the backfill done, so later runs use HISTORY_DAYS.
        prefs(context).edit()
            .putString(LAST, now.toString())
            .putBoolean(BACKFILLED, true)
            .apply()
        return Result.Sent(saved, readings.length(), firstRun)
    }

    /**
     * Page through the records of [type] since [since], 500 per page, stopping
     * once 5000 or more have been collected.
     */
    private suspend fun <T : Record> readAll(
        client: HealthConnectClient,
        type: KClass<T>,
        since: Instant,
    ): List<T> {
        val out = ArrayList<T>()
        var pageToken: String? = null
        // do-while always sends at least one request, even when nothing matches.
        do {
            val request = ReadRecordsRequest(
                recordType = type,
                timeRangeFilter = TimeRangeFilter.after(since),
                pageSize = 500,
                pageToken = pageToken,
            )
            val response = client.readRecords(request)
            out += response.records
            // A null page token in the response ends paging.
            pageToken = response.pageToken
        } while (pageToken != null && out.size < 5000)
        // The cap is checked only between pages, so the list ends at 5000 or a little over, and
        // records past that point are never read.
        return out
    }

    /**
     * One Steps reading per local calendar day over the last [days] days,
     * carrying that day's aggregated count.
     */
    private suspend fun dailySteps(client: HealthConnectClient, now: Instant): List<JSONObject> {
        val zone = ZoneId.systemDefault()
        // Buckets start at local midnight days−1 days ago; with days = 7 they cover today and the
        // six previous days, and today's bucket ends at the current local time.
        val bucketStart = LocalDate.now(zone).minusDays(days - 1).atStartOfDay()
        val request = AggregateGroupByPeriodRequest(
            metrics = setOf(StepsRecord.COUNT_TOTAL),
            timeRangeFilter = TimeRangeFilter.between(bucketStart, LocalDateTime.now(zone)),
            timeRangeSlicer = Period.ofDays(1),
        )
        // A day with no COUNT_TOTAL in its result is dropped rather than sent as zero.
        return client.aggregateGroupByPeriod(request).mapNotNull { row ->
            val totalSteps = row.result[StepsRecord.COUNT_TOTAL] ?: return@mapNotNull null
            // startTime is a local date-time in the system zone, so toLocalDate is the bucket's
            // calendar day.
            val date = row.startTime.toLocalDate()
            // The bucket end is turned back into an Instant and capped at now, so a bucket ending
            // after now is stamped at now.
            val end = minOf(row.endTime.atZone(zone).toInstant(), now)
            JSONObject()
                .put("type", "steps")
                .put("measured_at", end.toString())
                .put(
                    "values",
                    JSONObject().put("steps", totalSteps).put("date", date.toString()),
                )
        }
    }

    /**
     * Per-source detail for the settings screen: for each allowed type, the
     * apps that wrote its records over the last week, most records first.
     * Steps shows a "today / this week" split; other types show a count.
     */
    suspend fun sources(context: Context): List<String> {
        val client = HealthConnectClient.getOrCreate(context)
        val allowed = client.permissionController.getGrantedPermissions()
        val zone = ZoneId.systemDefault()
        // A fixed 7-day window that does not use days, so this screen does not depend on which
        // sync ran last.
        val since = Instant.now().minus(Duration.ofDays(7))
        // Start of today's local day: step records ending at or after it count as today.
        val today = LocalDate.now(zone).atStartOfDay(zone).toInstant()
        val pm = context.packageManager
        // Falls back to the raw package name when the label lookup throws, for example for an app
        // that is no longer installed.
        fun name(pkg: String): String =
            runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
                .getOrDefault(pkg)
        val lines = mutableListOf<String>()
        for ((type, label) in TYPES) {
            if (HealthPermission.getReadPermission(type) !in allowed) continue
            // A failed read hides only that type instead of failing the whole list.
            val records = runCatching { readAll(client, type, since) }.getOrDefault(emptyList())
            if (records.isEmpty()) continue
            val byApp = records.groupBy { it.metadata.dataOrigin.packageName }
            // Apps with more records come first.
            val detail = byApp.entries.sortedByDescending { it.value.size }.map { (pkg, recs) ->
                val who = name(pkg)
                if (type == StepsRecord::class) {
                    val steps = recs.filterIsInstance<StepsRecord>()
                    // Example: one app's records of 1,200 steps ending this morning and 5,000
                    // ending yesterday give d = 1,200 and w = 6,200; "%,d" groups digits per the
                    // default locale.
                    val d = steps.filter { it.endTime >= today }.sumOf { it.count }
                    val w = steps.sumOf { it.count }
                    "$who: ${"%,d".format(d)} today, ${"%,d".format(w)} this week"
                } else "$who: ${recs.size} ${if (recs.size == 1) "reading" else "readings"}"
            }
            // Example line: "Steps — AppA: 1,200 today, 6,200 this week; AppB: 300 today, 900 this
            // week".
            lines.add("$label — ${detail.joinToString("; ")}")
        }
        return lines
    }

    /** One reading per local calendar day over the last [days] days, from a daily aggregation of [metric]. */
    private suspend fun <T : Any> daily(
        client: HealthConnectClient,
        now: Instant,
        metric: AggregateMetric<T>,
        type: String,
        unit: String,
        value: (T) -> Double,
    ): List<JSONObject> {
        val zone = ZoneId.systemDefault()
        // Same bucketing as dailySteps: days buckets ending with today, each starting at local
        // midnight.
        val bucketStart = LocalDate.now(zone).minusDays(days - 1).atStartOfDay()
        val request = AggregateGroupByPeriodRequest(
            metrics = setOf(metric),
            timeRangeFilter = TimeRangeFilter.between(bucketStart, LocalDateTime.now(zone)),
            timeRangeSlicer = Period.ofDays(1),
        )
        // A day whose result lacks the metric is dropped, not sent as zero.
        return client.aggregateGroupByPeriod(request).mapNotNull { row ->
            val total = row.result[metric] ?: return@mapNotNull null
            val date = row.startTime.toLocalDate()
            // measured_at is the END of this day's window, capped at now.
            val end = minOf(row.endTime.atZone(zone).toInstant(), now)
            JSONObject()
                .put("type", type)
                .put("measured_at", end.toString())
                .put("values", JSONObject().put(unit, value(total)).put("date", date.toString()))
        }
    }

    /**
     * For each of the last [days] local days, the exercise minutes of the
     * trailing 7 days ending that day. Nothing is sent when there was no
     * exercise at all in the aggregated range.
     */
    private suspend fun weeklyExercise(client: HealthConnectClient, now: Instant): List<JSONObject> {
        val zone = ZoneId.systemDefault()
        val end = LocalDate.now(zone)
        // Starts days+5 days back so the oldest reported day still has six earlier days; with days
        // = 7 the range is today−12 through today, 13 days.
        val start = end.minusDays(days + 5).atStartOfDay()
        val request = AggregateGroupByPeriodRequest(
            metrics = setOf(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL),
            timeRangeFilter = TimeRangeFilter.between(start, LocalDateTime.now(zone)),
            timeRangeSlicer = Period.ofDays(1),
        )
        // Per-day exercise minutes (missing day = 0).
        val daily = LinkedHashMap<LocalDate, Long>()
        for (row in client.aggregateGroupByPeriod(request)) {
            // A returned day without a duration is stored as 0; a day not returned at all reads as
            // 0 through the ?: below.
            daily[row.startTime.toLocalDate()] =
                row.result[ExerciseSessionRecord.EXERCISE_DURATION_TOTAL]?.toMinutes() ?: 0L
        }
        // Also true for an empty map, so no data in the range sends nothing.
        if (daily.values.all { it == 0L }) return emptyList()
        // back 0 is today; back days−1 is the oldest reported day.
        return (0 until days).map { back ->
            val day = end.minusDays(back)
            // Example: 30 minutes on each of the last seven days gives 210 for today.
            val weekMinutes = (0L..6L).sumOf { daily[day.minusDays(it)] ?: 0L }
            // Today's reading is stamped now; past days are stamped at the following local
            // midnight.
            val measured = if (back == 0L) now else day.plusDays(1).atStartOfDay(zone).toInstant()
            JSONObject()
                .put("type", "active_minutes")
                .put("measured_at", measured.toString())
                .put("values", JSONObject().put("minutes", weekMinutes).put("date", day.toString()))
        }
    }

    /**
     * One reading per wake-up date (local day) over the last [days] days: the
     * summed hours of the sessions ending that day, dated at the latest end
     * and attributed to the app of the first session.
     */
    private suspend fun nightlySleep(client: HealthConnectClient, now: Instant): List<JSONObject> {
        val zone = ZoneId.systemDefault()
        // An Instant window of exactly days × 24 hours, not aligned to local midnight like the
        // aggregations.
        val since = now.minus(Duration.ofDays(days))
        val out = ArrayList<JSONObject>()
        // Grouping by the local date a session ends on puts a night from 23:00 to 07:00 on the
        // morning's date.
        val byDay = readAll(client, SleepSessionRecord::class, since)
            .groupBy { it.endTime.atZone(zone).toLocalDate() }
        for ((wakeDate, sessions) in byDay) {
            var minutes = 0L
            for (session in sessions) {
                // toMinutes truncates each session. Example: 23:00–07:00 is 480 minutes, and a
                // 14:00–14:45 nap ending the same day adds 45, giving 8.75 hours.
                minutes += Duration.between(session.startTime, session.endTime).toMinutes()
            }
            val hours = minutes / 60.0

            // measured_at is the latest end among the day's sessions, and app is the package of
            // whichever session readAll returned first.
            out.add(
                JSONObject()
                    .put("type", "sleep")
                    .put("measured_at", sessions.maxOf { it.endTime }.toString())
                    .put("app", sessions.first().metadata.dataOrigin.packageName)
                    .put("values", JSONObject().put("hours", hours).put(
                        "date",
                        wakeDate.toString(),
                    )),
            )
        }
        return out
    }

    /** One raw record as a reading for the server, or null for types sent as summaries. */
    fun toReading(record: Record): JSONObject? {
        // id and app are set before the type switch, so every non-null reading carries them.
        val base = JSONObject()
            .put("id", record.metadata.id)
            .put("app", record.metadata.dataOrigin.packageName)

        // Only the eleven point types outside DAILY get a branch; DAILY types and any other record
        // reach else and yield null.
        return when (record) {
            is BloodPressureRecord -> base.measuredAt(record.time)
                .put("type", "blood_pressure")
                .put(
                    "values",
                    JSONObject()
                        .put("systolic", record.systolic.inMillimetersOfMercury)
                        .put("diastolic", record.diastolic.inMillimetersOfMercury),
                )

            is WeightRecord -> base.measuredAt(record.time)
                .put("type", "weight")
                .put(
                    "values",
                    JSONObject()
                        .put("weight", record.weight.inKilograms)
                        .put("unit", "kg"),
                )

            is BloodGlucoseRecord -> base.measuredAt(record.time)
                .put("type", "blood_glucose")
                .put(
                    "values",
                    JSONObject()
                        .put("glucose", record.level.inMilligramsPerDeciliter)
                        .put("unit", "mg/dL"),
                )

            is OxygenSaturationRecord -> base.measuredAt(record.time)
                .put("type", "pulse_ox")
                .put("values", JSONObject().put("spo2", record.percentage.value))

            is RestingHeartRateRecord -> base.measuredAt(record.time)
                .put("type", "heart_rate")
                .put("values", JSONObject().put("heart_rate", record.beatsPerMinute))

            is HeartRateVariabilityRmssdRecord -> base.measuredAt(record.time)
                .put("type", "hrv")
                .put("values", JSONObject().put("value", record.heartRateVariabilityMillis))

            is RespiratoryRateRecord -> base.measuredAt(record.time)
                .put("type", "respiratory_rate")
                .put("values", JSONObject().put("value", record.rate))

            is BodyFatRecord -> base.measuredAt(record.time)
                .put("type", "body_fat")
                .put("values", JSONObject().put("value", record.percentage.value))

            is HeightRecord -> base.measuredAt(record.time)
                .put("type", "height")
                .put("values", JSONObject().put("value", record.height.inInches))

            is Vo2MaxRecord -> base.measuredAt(record.time)
                .put("type", "vo2max")
                .put("values", JSONObject().put("value", record.vo2MillilitersPerMinuteKilogram))

            is BodyTemperatureRecord -> base.measuredAt(record.time)
                .put("type", "temperature")
                .put(
                    "values",
                    JSONObject()
                        .put("temperature", record.temperature.inCelsius)
                        .put("unit", "C"),
                )

            // Interval types are sent as summaries by syncNow.
            else -> null
        }
    }

    /**
     * put returns the same JSONObject, so the call chains in toReading keep going on it.
     */
    private fun JSONObject.measuredAt(instant: Instant) =
        put("measured_at", instant.toString())

    /**
     * Outcome of one upload: Ok with the server's saved count, Unauthorized for 401 or 403, Error
     * with a message.
     */
    internal sealed class Post {
        data class Ok(val saved: Int) : Post()
        object Unauthorized : Post()
        data class Error(val message: String) : Post()
    }

    /**
     * Blocking call. Any exception, including an unparsable body on a 2xx reply, becomes Error
     * with one fixed message.
     */
    internal fun post(token: String, body: JSONObject): Post = try {
        // The endpoint comes from the build configuration.
        val connection = URL(BuildConfig.HEALTH_SYNC_URL)
            .openConnection() as HttpURLConnection

        connection.requestMethod = "POST"
        // 15 s to connect, then up to 60 s of waiting on each read of the reply.
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        // doOutput enables writing the JSON as the POST body.
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")

        // use closes the stream after the UTF-8 bytes of the JSON text are written.
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

        // Reading responseCode completes the request and waits for the status line.
        when (val status = connection.responseCode) {
            in 200..299 -> {
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // Expects a body like {"data":{"saved":N}}; a missing data object or a missing
                // saved field both give 0.
                Post.Ok(JSONObject(text).optJSONObject("data")?.optInt("saved") ?: 0)
            }
            401, 403 -> Post.Unauthorized
            else -> Post.Error("MelraRel answered $status")
        }.also { connection.disconnect() }
    } catch (e: Exception) {
        // Timeouts, lookup failures and parse errors all report this same text.
        Post.Error("No connection")
    }
}
