package space.melrarel.twa.health

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Background sync; a failed sync is retried by WorkManager. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Only a Failed result retries; any other result counts as success, so it is not retried.
     */
    override suspend fun doWork(): Result = when (HealthSync.syncNow(applicationContext)) {
        is HealthSync.Result.Failed -> Result.retry()
        else -> Result.success()
    }
}
