/*
 * Same flow as the grid invoker for the section list: value-taking controls go to pending with a
 * cleared name; others are invoked, then the manifest is reloaded.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState

internal suspend fun invokeControlFromSection(control: RemoteControl, api: RemoteApi, manifest: MutableState<RemoteControlManifest>, status: MutableState<String>, pending: MutableState<RemoteControl?>, entityName: MutableState<String>) {
    // Any exception, including one from reloading, becomes the status text.
    try { if (control.acceptsValues) { pending.value = control; entityName.value = ""; status.value = "Enter the typed ${control.label} values."; return }; api.invokeControl(control); manifest.value = api.controls(); status.value = "${control.label} completed." } catch (e: Exception) { status.value = e.message ?: "Control failed." }
}
