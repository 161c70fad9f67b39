package com.galmenex.faisuite

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @get:Rule val standIns = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()

    private fun pairFromSettings(link: String) {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Open settings").performClick()
        compose.onNodeWithText("Pairing link").performTextInput(link)
        compose.onNodeWithText("Device name").performTextInput("Test phone")
        compose.onNodeWithText("Pair").performClick()
    }

    @Test
    fun pairingFromTheSettingsRestoresTheChatUnderTheTabs() {
        pairFromSettings(standIns.workstation.pairingLink())
        compose.waitForText("Hello Test phone, houdini-assistant is ready.")
        compose.onNodeWithText("Monitoring").assertExists()
        assertTrue(ConnectionStore(standIns.context).read().paired)
    }

    @Test
    fun aLinkWithoutItsCodeShowsTheErrorAndSavesNothing() {
        pairFromSettings(standIns.workstation.pairingLink().substringBefore("&code="))
        compose.waitForText("Error: Pairing code missing.")
        assertFalse(ConnectionStore(standIns.context).read().paired)
    }

    @Test
    fun clearingTheConnectionReturnsToTheUnpairedScreen() {
        standIns.pair()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Hello Test phone")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Clear connection").performClick()
        compose.onNodeWithText("Close").performClick()
        compose.waitForText("This phone is not paired with a workstation.")
        assertFalse(ConnectionStore(standIns.context).read().paired)
    }
}
