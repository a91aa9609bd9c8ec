package com.calrobex.bridgehr

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Durable offline-punch sync: replays the queued check-ins once the network is available, and keeps
 * retrying (with backoff) while this session still has queued items. Scheduled whenever a punch is
 * queued ([CheckinQueue.add]) and when anything is queued on [CheckinQueue.resume].
 */
class CheckinSyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val s = Store(applicationContext)
        // Without a token sync would replay nothing, so the job ends rather than retrying forever.
        if (s.token == null) return Result.success()  // signed out — nothing to sync
        // Failures are treated as transient: back off and let WorkManager retry rather than crash the process.
        return try {
            CheckinQueue.sync(s, Api(s, BuildConfig.API_BASE))
            // Retry only while this session still has items and is still signed in; a sign-out
            // during sync ends the job.
            if (CheckinQueue.pending(s) > 0 && s.token != null) Result.retry() else Result.success()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.retry() }
    }

    companion object {
        fun schedule(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(CheckinSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE: a newly queued punch is appended to the existing unique work chain
            // instead of cancelling a sync already in it.
            WorkManager.getInstance(ctx).enqueueUniqueWork("checkin-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, req)
        }
    }
}
