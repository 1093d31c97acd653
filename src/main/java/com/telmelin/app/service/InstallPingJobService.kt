/*
 * Background job that sends the "bg_job" install ping. The ping does blocking network I/O, so it
 * runs on its own thread and finishes the job when done.
 */
package com.telmelin.app.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlin.concurrent.thread

class InstallPingJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        thread(name = "install-ping") {
            AppFirebaseMessagingService.sendInstallPingSync(applicationContext, "bg_job")
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true

    companion object {
        private const val JOB_ID = 4101

        /** Schedules the ping once it has a network; a pending job is kept as it is. */
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
            if (scheduler.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, InstallPingJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            runCatching { scheduler.schedule(job) }
        }
    }
}
