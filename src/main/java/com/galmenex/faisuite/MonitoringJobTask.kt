package com.galmenex.faisuite

import androidx.compose.runtime.MutableState

/**
 * DELETE RECORD: deletes the finished job's record, reloads the list and closes the detail.
 */
internal suspend fun MonitoringJobTask(
    api: RemoteApi,
    job: RemoteMonitoringJob,
    monitoringJobs: MutableState<List<RemoteMonitoringJob>>,
    selectedMonitoringJob: MutableState<RemoteMonitoringJob?>,
    error: MutableState<String?>,
) {
    try {
        api.deleteMonitoringJob(job.id)
        monitoringJobs.value = api.monitoring()
        selectedMonitoringJob.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "Monitoring record not deleted."
    }
}
