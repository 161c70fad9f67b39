/*
 * Drives SchedulerNotificationService one poll at a time against the workstation's monitoring job.
 * It checks which texts reach the scheduler alerts channel. Each poll edits the shared job, starts
 * the service, waits until the service has stored that job's status and progress milestone in its
 * preferences, then destroys it. The next poll is therefore judged against the stored state. One
 * test also flips the Settings switch and expects the service to be started and then stopped.
 */
package com.galmenex.faisuite

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.galmenex.faisuite.stubs.WorkstationStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchedulerNotificationServiceTest {
    @get:Rule val standIns = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The same object sits in the workstation's monitoringJobs list, so changes made here are what
     * the service reads on its next poll.
     */
    private lateinit var job: JSONObject

    @Before
    fun pairWithAJob() {
        standIns.pair()
        job = standIns.workstation.record(WorkstationStandIn.newId(), "name" to "Cache", "nodePath" to "/obj/cache", "status" to "running")
        standIns.workstation.monitoringJobs += job
    }

    /**
     * Sorted so the assertions do not depend on the order in which notifications were posted.
     */
    private fun alerts(): List<String> =
        shadowOf(standIns.context.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId == "fai_scheduler_alerts" }
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
            .sorted()

    /** One poll of the service: started, waited for until it has stored the job's state, destroyed. */
    private fun poll(status: String, progress: Int?, milestone: Int) {
        // JSONObject.NULL is used because putting a Kotlin null would remove the key from the job
        // instead.
        job.put("status", status).put("progressPercent", progress ?: JSONObject.NULL)
        val service = Robolectric.buildService(SchedulerNotificationService::class.java).create().startCommand(0, 1)
        val state = standIns.context.getSharedPreferences("fai_monitoring_notification_state", Context.MODE_PRIVATE)
        val id = job.getString(WorkstationStandIn.ID_KEY)
        // A stored milestone of -1 stands for no progress yet. The -2 default never matches an
        // expected value, so the wait cannot pass before the service has written this poll's
        // state.
        compose.waitUntil(10_000) { state.getString("status:$id", null) == status && state.getInt("milestone:$id", -2) == milestone }
        service.destroy()
    }

    @Test
    fun alertsOnStartTheServiceWhosePollAnnouncesAMilestoneAndOffStopsIt() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Settings").performClick()
        compose.onNode(isToggleable()).performClick()
        val application = shadowOf(standIns.context)
        assertEquals(SchedulerNotificationService::class.java.name, application.nextStartedService.component?.className)
        // Progress 10 stores milestone 0 together with the started alert, and 30 then crosses 25,
        // so two alerts are expected.
        poll("running", 10, 0)
        poll("running", 30, 25)
        assertEquals(listOf("Cache started.", "Cache: 25%"), alerts())
        compose.onNode(isToggleable()).performClick()
        assertEquals(SchedulerNotificationService::class.java.name, application.nextStoppedService.component?.className)
    }

    @Test
    fun onlyStatusChangesAndTheMiddleMilestonesAreAnnounced() {
        // Turns monitoring on directly through the store, skipping the settings screen.
        ConnectionStore(standIns.context).setMonitoringEnabled(true)
        poll("starting", null, -1)
        // A job that is only starting produces no alert.
        assertEquals(emptyList<String>(), alerts())
        poll("running", null, -1)
        poll("running", 5, 0)
        assertEquals(listOf("Cache started."), alerts())
        poll("running", 30, 25)
        poll("running", 60, 50)
        poll("running", 80, 75)
        // Reaching 100 while still running adds no alert; only 25, 50 and 75 are announced.
        poll("running", 100, 100)
        assertEquals(listOf("Cache started.", "Cache: 25%", "Cache: 50%", "Cache: 75%"), alerts())
        poll("completed", 100, 100)
        // Completion gets its own status alert, which sorts ahead of the others.
        assertEquals(listOf("Cache completed.", "Cache started.", "Cache: 25%", "Cache: 50%", "Cache: 75%"), alerts())
    }
}
