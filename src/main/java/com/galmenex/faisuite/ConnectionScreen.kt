package com.galmenex.faisuite

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun EmptyConnection(onOpenSettings: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(FaiVisualTokens.background).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(ProductProfile.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(ProductProfile.tagline, color = FaiVisualTokens.brand, style = MaterialTheme.typography.labelSmall)
        Text("This phone is not paired with a workstation.", fontWeight = FontWeight.SemiBold)
        Text(
            "Open the settings and enter the pairing link that the workstation shows.",
            color = FaiVisualTokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Button(onClick = onOpenSettings) { Text("Open settings") }
    }
}

/**
 * Pairs with the link's workstation, then restores the chat. A failed restore is handed on as
 * restoreError and the pairing stands; a failed pairing stays on this screen and saves nothing.
 */
@Composable
fun ConnectionScreen(
    settings: ConnectionSettings,
    isMonitoringEnabled: Boolean,
    onDismiss: () -> Unit,
    onSaved: (ConnectionSettings, List<RemoteChatEvent>, String?) -> Unit,
    onClearConnection: () -> Unit,
    onEnableMonitoring: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var link by remember { mutableStateOf("") }
    var deviceName by remember { mutableStateOf(settings.deviceName) }
    var pairing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(FaiVisualTokens.background).padding(14.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Connection", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        if (settings.paired) {
            Text("Paired with ${settings.endpoint}")
            Text("Device: ${settings.deviceName}", color = FaiVisualTokens.muted)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Background alerts", Modifier.weight(1f))
                Switch(checked = isMonitoringEnabled, onCheckedChange = onEnableMonitoring)
            }
            OutlinedButton(onClick = onClearConnection) { Text("Clear connection") }
        }
        OutlinedTextField(link, { link = it }, label = { Text("Pairing link") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(deviceName, { deviceName = it }, label = { Text("Device name") }, modifier = Modifier.fillMaxWidth())
        if (error.isNotBlank()) {
            Text("Error: $error", color = FaiVisualTokens.error, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    pairing = true
                    error = ""
                    scope.launch {
                        val api = RemoteApi(ConnectionStore(context))
                        try {
                            val saved = api.pair(link, deviceName)
                            val restored = runCatching { api.initializedChat() }
                            onSaved(saved, restored.getOrDefault(emptyList()), restored.exceptionOrNull()?.let { it.message ?: "Chat not restored." })
                        } catch (e: Exception) {
                            error = e.message ?: "Pairing failed."
                        } finally {
                            pairing = false
                        }
                    }
                },
                enabled = !pairing && link.isNotBlank(),
            ) { Text(if (pairing) "Pairing…" else "Pair") }
            OutlinedButton(onClick = onDismiss) { Text("Close") }
        }
    }
}

/**
 * Turns background alerts on or off: asks for the notification permission where it is needed,
 * keeps the choice and starts or stops SchedulerNotificationService.
 */
internal fun setMonitoring(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    store: ConnectionStore,
    monitoringEnabled: MutableState<Boolean>,
    enabled: Boolean,
) {
    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    store.setMonitoringEnabled(enabled)
    monitoringEnabled.value = enabled
    val service = Intent(context, SchedulerNotificationService::class.java)
    if (enabled) context.startForegroundService(service) else context.stopService(service)
}
