/*
 * Launches VisualEvidenceActivity with no pairing and no workstation, and checks that its built-in
 * sample schedule and monitor render, including the monitor's frame progress.
 */
package com.galmenex.faisuite

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisualEvidenceActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun showsTheSampleScheduleAndMonitor() {
        ActivityScenario.launch(VisualEvidenceActivity::class.java)
        compose.onNodeWithText("Daily viewport preview").assertExists()
        compose.onNodeWithText("Product turntable").assertExists()
        compose.onNodeWithText("Frame 64 of 100").assertExists()
    }
}
