/*
 * Runs a control tapped in the grid through the remote API and reports progress in the shared
 * status text, while controls that take values are parked in pending for the form.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun invokeControlFromGrid(control: RemoteControl, api: RemoteApi, entityName: MutableState<String>, manifest: MutableState<RemoteControlManifest>, status: MutableState<String>, pending: MutableState<RemoteControl?>) {
    // Set before any suspending call, so it shows while the invocation runs.
    status.value = "Invoking ${control.label}…"
    try {
        // Controls that take values wait for the form instead of running now.
        if (control.acceptsValues) { pending.value = control; entityName.value = ""; status.value = "Enter the typed ${control.label} values."; return }
        api.invokeControl(control, JSONObject())
        // Reloads the manifest, so the reported mode comes from the fresh copy.
        manifest.value = api.controls(); status.value = "${control.label} completed · ${manifest.value.mode}"
    } catch (e: Exception) { status.value = e.message ?: "Control failed." }
}
