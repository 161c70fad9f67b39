package com.galmenex.faisuite

import com.galmenex.faisuite.stubs.AndroidKeyStoreStandIn
import com.galmenex.faisuite.stubs.WorkstationStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteApiTest {
    @get:Rule val standIns = StandInRule()
    private val workstation get() = standIns.workstation
    private val store by lazy { ConnectionStore(standIns.context) }
    private val api by lazy { RemoteApi(store) }

    private fun failure(call: suspend () -> Unit): String? =
        assertThrows(Exception::class.java) { runBlocking { call() } }.message

    @Test
    fun pairingRefusesWhatIsNotThisAppsPrivateWorkstation() {
        val query = "?pairing=${workstation.pairingId}&code=${workstation.pairingCode}"
        val notPrivate = "Pairing endpoint must use private Tailscale HTTPS."
        assertEquals(notPrivate, failure { api.pair("https://workstation.example.com/$query", "Phone") })
        assertEquals(notPrivate, failure { api.pair("https://${WorkstationStandIn.HOST}:8443/$query", "Phone") })
        assertEquals("Invalid pairing link.", failure { api.pair("http://${WorkstationStandIn.HOST}/$query", "Phone") })
        assertEquals("pairing_code_invalid", failure { api.pair(workstation.pairingLink().replaceAfter("code=", "000000"), "Phone") })
        workstation.productId = "fai-blender"
        assertEquals("Pairing product does not match this app.", failure { api.pair(workstation.pairingLink(), "Phone") })
        assertFalse(store.read().paired)
    }

    @Test
    fun requestsRefuseBadInputForeignProductsAndOversizedOrUnsignedReplies() {
        standIns.pair()
        assertEquals("Message is empty.", failure { api.send("  ") })
        assertEquals("Invalid monitoring job.", failure { api.deleteMonitoringJob("../scheduler") })
        val active = WorkstationStandIn.newId()
        workstation.monitoringJobs += workstation.record(active, "name" to "Render", "status" to "running")
        assertEquals("monitoring_job_active", failure { api.deleteMonitoringJob(active) })
        workstation.controls += workstation.record("tools.bake", "label" to "Bake", "category" to "Tools", "enabled" to false)
        val control = runBlocking { api.controls() }.controls.single()
        assertEquals("Control is disabled in the current fAI Remote context.", failure { api.invokeControl(control) })
        assertTrue(workstation.invocations.isEmpty())
        workstation.productId = "fai-unreal"
        assertEquals("Control manifest product mismatch.", failure { api.controls() })
        runBlocking { api.send("x".repeat(1_100_000)) }
        assertEquals("remote_response_oversized", failure { api.chat() })
        AndroidKeyStoreStandIn.install()
        assertEquals("remote_signature_invalid", failure { api.monitoring() })
    }

    @Test
    fun schedulerReadsTheLegacyAndTheCurrentContract() {
        standIns.pair()
        workstation.schedules += workstation.record("s1", "title" to "Legacy title", "name" to "Current name", "enabled" to true, "cadence" to "Hourly")
        workstation.runs += JSONObject().put("scheduleId", "s1").put("status", "failed").put("runAtUtc", "legacy-time")
            .put("createdUtc", "current-time").put("detail", "Legacy detail").put("error", "Current error")
        workstation.monitors += workstation.record(
            "m1", "title" to "Legacy monitor", "name" to "Current monitor", "enabled" to false, "status" to "progress",
            "determinate" to true, "progress" to 0.5, "triggerKeys" to JSONArray(listOf("/out/a")), "targetId" to "/out/b",
        )
        workstation.triggerEvents += workstation.record(
            "e1", "timestampUtc" to "current-time", "status" to "started", "monitorId" to "m1", "frame" to 5, "frameStart" to 1, "frameEnd" to 9,
            "event" to JSONObject().put("eventId", "legacy-event").put("status", "completed").put("context", JSONObject().put("nodePath", "/out/a")),
        )
        val legacy = runBlocking { api.scheduler() }
        assertEquals("Legacy title" to "Hourly", legacy.schedules.single().title to legacy.schedules.single().cadence)
        assertEquals(RemoteRun("s1", "failed", "legacy-time", "Legacy detail"), legacy.runs.single())
        assertEquals(RemoteMonitor("m1", "Legacy monitor", "disabled", "event", "/out/a", false, null, "", ""), legacy.monitors.single())
        assertEquals("legacy-event" to "/out/a", legacy.triggerEvents.single().id to legacy.triggerEvents.single().targetId)
        workstation.currentContract = true
        assertEquals(emptyList<RemoteSchedule>(), runBlocking { api.scheduler() }.schedules)
        workstation.schedulerProductId = "fai-blender"
        val current = runBlocking { api.scheduler() }
        assertEquals("Current name", current.schedules.single().title)
        assertEquals(RemoteRun("s1", "failed", "current-time", "Current error"), current.runs.single())
        assertEquals(RemoteMonitor("m1", "Current monitor", "progress", "", "/out/b", true, 0.5, "", ""), current.monitors.single())
        val event = current.triggerEvents.single()
        assertEquals(listOf("e1", "current-time", "m1"), listOf(event.id, event.occurredAtUtc, event.monitorId))
        assertEquals(listOf(5, 1, 9), listOf(event.frame, event.frameStart, event.frameEnd))
    }
}
