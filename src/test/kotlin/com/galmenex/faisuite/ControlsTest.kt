package com.galmenex.faisuite

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    @get:Rule val standIns = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun openControls() {
        val workstation = standIns.workstation
        fun control(id: String, label: String, category: String, subcategory: String, vararg required: String) {
            workstation.controls += workstation.record(
                id, "label" to label, "category" to category, "subcategory" to subcategory, "iconToken" to id.uppercase(),
                "arguments" to JSONObject().put("required", JSONArray(required.toList())),
            )
        }
        control("add.empty", "Empty", "Add/Create", "Objects", "name", "collection")
        control("add.cube", "Cube", "Add/Create", "Geometry")
        control("tools.cache", "Cache Frames", "Tools", "Simulation")
        standIns.pair()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Controls").performClick()
        compose.waitForText("Cube")
    }

    private fun invocation(index: Int): JSONObject {
        compose.waitUntil(10_000) { standIns.workstation.invocations.size > index }
        return standIns.workstation.invocations[index]
    }

    @Test
    fun tabsSplitTheManifestByCategory() {
        compose.onNodeWithText("Empty").assertExists()
        compose.onNodeWithText("Cache Frames").assertDoesNotExist()
        compose.onNodeWithText("Tools").performClick()
        compose.waitForText("Cache Frames")
        compose.onNodeWithText("Cube").assertDoesNotExist()
    }

    @Test
    fun tapsInvokeAndTheFormSendsTheTypedValues() {
        compose.onNodeWithText("Cube").performClick()
        assertEquals("add.cube", invocation(0).getString("controlId"))
        assertEquals(0, invocation(0).getJSONObject("values").length())
        compose.onNodeWithText("Empty").performClick()
        compose.onNodeWithText("Entity Name").performTextInput("Crate")
        compose.onNodeWithText("Collection Name").performTextReplacement("Props")
        compose.onNodeWithText("Create").performClick()
        val values = invocation(1).getJSONObject("values")
        assertEquals("add.empty" to "Crate", invocation(1).getString("controlId") to values.getString("name"))
        assertEquals("Props", values.getString("collection"))
    }

    @Test
    fun aLongPressKeepsTheControlInCustom() {
        compose.onNodeWithText("Cube").performTouchInput { longClick() }
        compose.waitForText("Cube added to Custom.")
        compose.onNodeWithText("Chat").performClick()
        compose.onNodeWithText("Controls").performClick()
        compose.onNodeWithText("Custom").performClick()
        compose.waitForText("Cube")
        compose.onNodeWithText("Empty").assertDoesNotExist()
    }

    @Test
    fun folderModeGroupsBySubcategoryAndInvokes() {
        compose.onNodeWithText("List mode").performClick()
        compose.onNodeWithText("GEOMETRY").assertExists()
        compose.onNodeWithText("OBJECTS").assertExists()
        compose.onNodeWithText("Cube").performClick()
        assertEquals("add.cube", invocation(0).getString("controlId"))
    }
}
