/*
 * Tests how the health sync is queued with WorkManager. The app queues a one-off unique job named
 * health-sync-now on opening once a token exists, and a unique six-hourly job named health-sync
 * once background reading is granted. Before each test the Health Connect stub is reset and
 * WorkManager is replaced by its test build on a SynchronousExecutor. Outcomes are read from each
 * job's WorkInfo and from a SyncServer built for the token it accepts.
 */
package space.melrarel.twa.health

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.WeightRecord
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import space.melrarel.twa.AppLauncher
import space.melrarel.twa.stubs.ShadowHealthConnectClient
import space.melrarel.twa.stubs.SyncServer
import java.time.Instant
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val weight = HealthPermission.getReadPermission(WeightRecord::class)
  private lateinit var work: WorkManager

  @Before
  fun phone() {
    ShadowHealthConnectClient.reset()
    // initializeTestWorkManager must run before getInstance so that the test build is the instance
    // returned. SynchronousExecutor runs work on the calling thread.
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    work = WorkManager.getInstance(context)
  }

  private fun openApp() = Robolectric.buildActivity(AppLauncher::class.java,
    context.packageManager.getLaunchIntentForPackage(context.packageName)).setup()

  /**
   * get() blocks on the future. An empty list means nothing was ever enqueued under that name.
   */
  private fun unique(name: String) = work.getWorkInfosForUniqueWork(name).get()

  @Test
  fun openingTheLinkedAppQueuesOneSyncOnAnyNetwork() {
    openApp()
    // Without a saved token, opening the app queues nothing.
    assertTrue(unique("health-sync-now").isEmpty())

    HealthSync.setToken(context, "T")
    openApp()
    val queued = unique("health-sync-now").single()
    assertEquals(WorkInfo.State.ENQUEUED, queued.state)
    // CONNECTED accepts any network, not only unmetered ones.
    assertEquals(NetworkType.CONNECTED, queued.constraints.requiredNetworkType)
    openApp()
    // A third open leaves the same job id, so a still-queued sync is kept rather than replaced.
    assertEquals(queued.id, unique("health-sync-now").single().id)
  }

  @Test
  fun grantedBackgroundReadingSchedulesASyncEverySixHours() {
    // Makes the stub offer background reading, so the request must include its permission.
    ShadowHealthConnectClient.backgroundReading = true
    SyncServer("T").use {
      val health = Robolectric.buildActivity(HealthActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("patientdot://health?token=T"))).setup().get()
      health.tap("Choose readings")
      val background = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
      assertTrue(background in shadowOf(health).lastRequestedPermission.requestedPermissions)
      // Answers the pending request as if the user allowed weight and background reading.
      ShadowHealthConnectClient.answer(health, setOf(weight, background))
      settle { health.shown().any { it.startsWith("You're connected.") } }
    }
    val periodic = unique("health-sync").single()
    // Both values are 21,600,000 ms, so the first periodic run waits six hours instead of firing
    // right after linking.
    assertEquals(TimeUnit.HOURS.toMillis(6), periodic.periodicityInfo!!.repeatIntervalMillis)
    assertEquals(TimeUnit.HOURS.toMillis(6), periodic.initialDelayMillis)
    // Scheduling again keeps the existing periodic job.
    HealthSync.schedule(context)
    assertEquals(periodic.id, unique("health-sync").single().id)
  }

  /** Lets WorkManager run the queued sync and returns how it left it. */
  private fun runQueuedSync(): WorkInfo {
    HealthSync.onAppOpen(context)
    val id = unique("health-sync-now").single().id
    // Marking constraints met lets the test driver run the job. The loop then waits for it to
    // finish, or to return to ENQUEUED after at least one attempt, which is how a retry shows.
    WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
    var info = work.getWorkInfoById(id).get()!!
    settle { info = work.getWorkInfoById(id).get()!!; info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0 }
    return info
  }

  @Test
  fun theWorkerSyncsAndRetriesOnlyAFailedSync() {
    HealthSync.setToken(context, "T")
    ShadowHealthConnectClient.permissions.grantPermission(weight)
    runBlocking {
      // A weight one minute old falls inside any look-back window.
      ShadowHealthConnectClient.client.insertRecords(listOf(weightAt(Instant.now().minusSeconds(60))))
    }
    SyncServer("T").use { server ->
      assertEquals(WorkInfo.State.SUCCEEDED, runQueuedSync().state)
      assertEquals(1, server.readings.size)
    }

    // With no server listening the sync fails. The job goes back to ENQUEUED with runAttemptCount
    // 1 instead of finishing.
    val failed = runQueuedSync()
    assertEquals(WorkInfo.State.ENQUEUED, failed.state)
    assertEquals(1, failed.runAttemptCount)

    // Without this cancel, the retrying job would already meet runQueuedSync's exit condition and
    // its info would come straight back.
    work.cancelAllWork().result.get()
    // A server built for another token rejects T, yet the job still ends SUCCEEDED, so a refused
    // link is not retried.
    SyncServer("other").use { assertEquals(WorkInfo.State.SUCCEEDED, runQueuedSync().state) }
  }
}
