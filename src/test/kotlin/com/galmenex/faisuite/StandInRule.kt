/*
 * Wraps each test in a JUnit rule. Before the test it registers a fresh keystore provider and
 * starts a new workstation server; afterwards it shuts that server down. pair goes through the
 * real RemoteApi pairing with the workstation's link, so a test begins with stored connection
 * settings. waitForText polls the Compose semantics tree for up to ten seconds until some node
 * contains the text.
 */
package com.galmenex.faisuite

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.galmenex.faisuite.stubs.AndroidKeyStoreStandIn
import com.galmenex.faisuite.stubs.WorkstationStandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/** Runs the keystore and workstation stand-ins around each test. */
class StandInRule : ExternalResource() {
    /**
     * Set in before, so it is valid only while a test runs.
     */
    lateinit var workstation: WorkstationStandIn
    val context: Application get() = RuntimeEnvironment.getApplication()

    override fun before() {
        AndroidKeyStoreStandIn.install()
        workstation = WorkstationStandIn()
    }

    override fun after() = workstation.close()

    /** Pairs the app's store with the workstation the way the settings screen does. */
    fun pair(): ConnectionSettings = runBlocking { RemoteApi(ConnectionStore(context)).pair(workstation.pairingLink(), "Test phone") }
}

/**
 * Uses a substring match, so text embedded in a longer message also satisfies the wait.
 */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
