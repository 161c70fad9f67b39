/*
 * Exercises MainActivity's chat, monitoring and scheduler tabs end to end. Each test seeds the
 * workstation's lists, pairs, launches the activity and may switch tab. It then checks the
 * rendered text and, where a request changes state, the workstation's lists. The workstation
 * answers chat by echoing its model name, the paired device name and the message, so that reply
 * proves a full round trip.
 */
package com.galmenex.faisuite

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.galmenex.faisuite.stubs.WorkstationStandIn.Companion.newId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @get:Rule val standIns = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Pairing has to precede the launch so the activity starts with saved settings. A null tab
     * stays on the first screen, which the chat test expects to be chat.
     */
    private fun open(tab: String?) {
        standIns.pair()
        ActivityScenario.launch(MainActivity::class.java)
        tab?.let { compose.onNodeWithText(it).performClick() }
    }

    private fun send(text: String) {
        compose.onNodeWithText("Message").performTextInput(text)
        compose.onNodeWithText("Send").performClick()
        // The awaited line is the workstation's reply, so it appears only after the send has been
        // signed, accepted and the chat reloaded.
        compose.waitForText("houdini-assistant received from Test phone: $text")
    }

    @Test
    fun chatLoadsSendsAndClearsLocally() {
        open(null)
        compose.waitForText("Hello Test phone, houdini-assistant is ready.")
        compose.onNodeWithText("Model: houdini-assistant").assertExists()
        send("Render the turntable")
        compose.onNodeWithText("Render the turntable").assertExists()
        compose.onNodeWithText("Clear").performClick()
        // Clear is expected to remove the earlier message from view at once.
        compose.onNodeWithText("Render the turntable").assertDoesNotExist()
        send("Cache the pyro")
        // After Clear and a fresh send, neither the greeting nor the earlier message may come
        // back.
        compose.onNodeWithText("Hello Test phone", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Render the turntable").assertDoesNotExist()
    }

    @Test
    fun monitoringListsJobsAndDeletesAFinishedRecord() {
        val workstation = standIns.workstation
        // The current unit text is expected to be shown as "Current frame: 12".
        workstation.monitoringJobs += workstation.record(
            newId(), "name" to "Turntable render", "nodePath" to "/out/turntable", "status" to "running",
            "currentUnit" to "frame 12 of 240 (start 1)", "progressPercent" to 5, "updatedAtUtc" to "2026-12-16T05:00:00Z",
        )
        workstation.monitoringJobs += workstation.record(
            newId(), "name" to "Pyro cache", "nodePath" to "/obj/pyro/cache", "status" to "completed",
            "progressPercent" to 100, "updatedAtUtc" to "2026-12-16T05:10:00Z",
        )
        open("Monitoring")
        compose.waitForText("Pyro cache")
        listOf("Turntable render", "RUNNING", "Current frame: 12", "5%", "COMPLETED", "100%").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // The second OPEN button is expected to belong to the completed job. The workstation
        // refuses to delete active jobs with 409, so deleting the running one would fail.
        compose.onAllNodesWithText("OPEN")[1].performClick()
        compose.onNodeWithText("DELETE RECORD").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Pyro cache").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Turntable render").assertExists()
        // Confirms the deletion reached the workstation itself and not only the screen.
        assertEquals(listOf("Turntable render"), workstation.monitoringJobs.map { it.getString("name") })
    }

    @Test
    fun schedulerShowsTheLastRunAndTheMonitorsLatestEvent() {
        val workstation = standIns.workstation
        // The run below is linked to this schedule through its scheduleId, and the screen is
        // expected to show it as the last run.
        workstation.schedules += workstation.record("nightly", "title" to "Nightly flipbook", "enabled" to true, "cadence" to "Daily")
        workstation.runs += JSONObject().put("scheduleId", "nightly").put("status", "completed")
            .put("runAtUtc", "2026-12-15T02:00:00Z").put("detail", "Flipbook written to disk.")
        workstation.monitors += workstation.record(
            "turntable", "title" to "Turntable render", "enabled" to true, "eventTypes" to JSONArray(listOf("render")),
            "triggerKeys" to JSONArray(listOf("/out/turntable")), "updatedAtUtc" to "2026-12-16T04:00:00Z",
        )
        // Adds a started event carrying frame 1 and a later completed event for the monitored node
        // path, both served under the legacy keys because currentContract stays false.
        listOf("2026-12-16T04:10:00Z" to "started", "2026-12-16T04:30:00Z" to "completed").forEach { (time, status) ->
            val context = JSONObject().put("nodePath", "/out/turntable").apply { if (status == "started") put("frame", 1) }
            workstation.triggerEvents += JSONObject().put(
                "event",
                JSONObject().put("eventId", status).put("occurredAtUtc", time).put("eventType", "render")
                    .put("status", status).put("triggerKey", "render").put("context", context),
            )
        }
        open("Scheduler")
        compose.waitForText("Nightly flipbook")
        // The monitor card is expected to merge these events into frame 1 of 1 at 100%, since the
        // completed event is the latest.
        listOf("Flipbook written to disk.", "Last run:", "MONITORS", "Turntable render", "Frame 1 of 1", "100%").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }
}
