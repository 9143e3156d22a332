package dev.gonzalo.weatherwidget.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dev.gonzalo.weatherwidget.data.BreezyRepository
import dev.gonzalo.weatherwidget.data.SnapshotStore
import dev.gonzalo.weatherwidget.widget.WidgetState
import java.util.concurrent.TimeUnit

/**
 * Fetches a fresh forecast snapshot, saves it in SnapshotStore and publishes it
 * to the widget. Scheduled as unique periodic work every 30 minutes; a failed
 * fetch is retried until the attempt limit is reached.
 */
class WeatherUpdateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val snapshot = BreezyRepository(applicationContext).fetchSnapshot()
            ?: return if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure()
        // Save before publishing, so the widget never announces a refresh time whose snapshot
        // isn't stored yet.
        SnapshotStore.save(applicationContext, snapshot)
        WidgetState.publishNewData(applicationContext, snapshot.refreshedAt)
        return Result.success()
    }

    companion object {
        private const val MAX_ATTEMPTS = 3

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(
                WeatherUpdateWorker::class.java, 30L, TimeUnit.MINUTES,
            ).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "weather-refresh",
                ExistingPeriodicWorkPolicy.KEEP, // already scheduled? leave the live schedule untouched
                request,
            )
        }

        /**
         * This uses a different unique name from the periodic work, so a manual refresh never
         * replaces the 30-minute schedule. REPLACE drops any pending manual request in favour of
         * the newest one.
         */
        fun refreshNow(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "weather-refresh-now",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java).build(),
            )
        }
    }
}
