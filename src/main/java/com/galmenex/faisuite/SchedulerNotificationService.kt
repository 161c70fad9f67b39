/*
 * Runs a foreground service that polls the paired workstation every 30 seconds and turns its
 * notifications and monitoring job changes into Android alerts. onStartCommand creates both
 * channels, goes foreground and starts one poll loop on an IO scope, which onDestroy cancels. Each
 * pass posts and acknowledges pending notifications, then compares each job's status and 25%
 * progress step with values saved in shared preferences. The loop stops the service once
 * monitoring is off or the workstation is unpaired, and it swallows other errors until the next
 * pass.
 */
package com.galmenex.faisuite

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SchedulerNotificationService : Service() {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var pollJob: Job? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    createChannels()
    startForeground(SERVICE_NOTIFICATION_ID, serviceNotification())
    // A repeated start command must not launch a second loop; a missing or finished job is
    // replaced.
    if (pollJob?.isActive != true) {
      pollJob = scope.launch { pollLoop() }
    }
    // The intent is never read, so a null intent on a sticky restart starts polling the same way.
    return START_STICKY
  }

  override fun onDestroy() {
    scope.cancel()
    super.onDestroy()
  }

  private suspend fun pollLoop() {
    val connectionStore = ConnectionStore(this)
    val relay = RemoteApi(connectionStore)
    // The loop ends once onDestroy cancels the scope; delay also throws cancellation then.
    while (scope.isActive) {
      try {
        // Stop the service once monitoring is turned off or the workstation is unpaired.
        if (connectionStore.monitoringEnabled() && connectionStore.read().paired) {
          for (notification in relay.notifications()) {
            showAlert(notification)
            // If showAlert throws, the catch skips this acknowledgement and the remaining
            // notifications for this pass.
            relay.acknowledgeNotification(notification.id)
          }
          val preferences = getSharedPreferences("fai_monitoring_notification_state", MODE_PRIVATE)
          for (job in relay.monitoring()) {
            val previousStatus = preferences.getString("status:${job.id}", null)
            val previousMilestone = preferences.getInt("milestone:${job.id}", -1)
            // Rounds progress down to a 25% step, so 67 gives 50, 100 stays 100 and no progress
            // gives -1.
            val milestone = job.progressPercent?.let { (it / 25) * 25 } ?: -1
            // A job seen for the first time has no saved status, so it always reaches
            // showMonitoringAlert, which filters it.
            if (previousStatus != job.status || (milestone >= 0 && milestone > previousMilestone)) {
              showMonitoringAlert(job, previousStatus, previousMilestone, milestone)
            }
            // The state is saved on every pass, so a lower milestone is stored and a later rise
            // alerts again.
            preferences.edit()
              .putString("status:${job.id}", job.status)
              .putInt("milestone:${job.id}", milestone)
              .apply()
          }
        } else {
          // stopSelf leads to onDestroy, which cancels the scope; return leaves the loop right
          // away.
          stopSelf()
          return
        }
      } catch (e: CancellationException) {
        // Rethrown so the generic catch below does not swallow cancellation and keep the loop
        // alive.
        throw e
      } catch (_: Exception) {
        // Notification delivery is best-effort; try again after the next interval.
      }
      delay(POLL_INTERVAL_MS)
    }
  }

  private fun createChannels() {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel(SERVICE_CHANNEL, "${ProductProfile.name} monitoring", NotificationManager.IMPORTANCE_LOW)
    )
    manager.createNotificationChannel(
      NotificationChannel(ALERT_CHANNEL, "${ProductProfile.name} task alerts", NotificationManager.IMPORTANCE_HIGH)
    )
  }

  private fun serviceNotification(): Notification {
    return Notification.Builder(this, SERVICE_CHANNEL)
      .setSmallIcon(android.R.drawable.ic_popup_sync)
      .setContentTitle("${ProductProfile.name} monitoring")
      .setContentText("Watching monitoring and Scheduler events from your paired workstation.")
      .setOngoing(true)
      .build()
  }

  private fun showAlert(notification: RemoteNotification) {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(
      notification.id.hashCode(),
      Notification.Builder(this, ALERT_CHANNEL)
        .setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setContentTitle(notification.title)
        .setContentText(notification.body)
        .setStyle(Notification.BigTextStyle().bigText(notification.body))
        .setAutoCancel(true)
        .build()
    )
  }

  private fun showMonitoringAlert(
    job: RemoteMonitoringJob,
    previousStatus: String?,
    previousMilestone: Int,
    milestone: Int
  ) {
    // A job first seen while starting stays silent.
    if (previousStatus == null && job.status == "starting") return
    val body = when {
      previousStatus != job.status && job.status == "completed" -> "${job.name} completed."
      previousStatus != job.status && job.status == "failed" -> "${job.name} failed."
      previousStatus != job.status && job.status == "cancelled" -> "${job.name} was cancelled."
      previousStatus != job.status && job.status == "running" -> "${job.name} started."
      // Only 25, 50 and 75 give progress alerts; 0 and 100 fall through to the silent branch.
      milestone > previousMilestone && milestone in 25..75 -> "${job.name}: $milestone%"
      else -> return
    }
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The id combines job, status and milestone, so each change posts its own alert.
    manager.notify(
      "monitor:${job.id}:${job.status}:$milestone".hashCode(),
      Notification.Builder(this, ALERT_CHANNEL)
        .setSmallIcon(android.R.drawable.ic_popup_sync)
        .setContentTitle("${ProductProfile.name} monitoring")
        .setContentText(body)
        .setAutoCancel(true)
        .build()
    )
  }

  companion object {
    private const val SERVICE_CHANNEL = "fai_remote_monitor"
    private const val ALERT_CHANNEL = "fai_scheduler_alerts"
    private const val SERVICE_NOTIFICATION_ID = 1101
    /**
     * Measured from the end of each pass, not from its start.
     */
    private const val POLL_INTERVAL_MS = 30_000L
  }
}
