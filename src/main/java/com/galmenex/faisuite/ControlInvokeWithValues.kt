/*
 * Submits the form for a pending control by building a JSON payload from the trimmed fields,
 * invoking it and reloading the manifest; pending is cleared only after success, so a failure
 * keeps the form open.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun invokeControlWithValues(control: RemoteControl, api: RemoteApi, entityName: MutableState<String>, collectionName: MutableState<String>, manifest: MutableState<RemoteControlManifest>, status: MutableState<String>, pending: MutableState<RemoteControl?>) {
    try {
        val values = JSONObject().put("name", entityName.value.trim())
        // Only add.empty also sends the collection name.
        if (control.id == "add.empty") values.put("collection", collectionName.value.trim())
        api.invokeControl(control, values)
        manifest.value = api.controls(); status.value = "${control.label} completed."; pending.value = null
    } catch (e: Exception) { status.value = e.message ?: "Control failed." }
}
