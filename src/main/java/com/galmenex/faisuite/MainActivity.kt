package com.galmenex.faisuite

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.time.Instant
import kotlinx.coroutines.CancellationException

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { FaiSuiteTheme { FaiSuiteApp() } }
    }
}

/**
 * Creates the app's state and shows FaiSuiteAppContent under the bars. When the tab or the
 * pairing changes, what that tab shows is loaded again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FaiSuiteApp() {
    val context = LocalContext.current
    val store = remember { ConnectionStore(context) }
    val api = remember { RemoteApi(store, ControlIconCache(context)) }
    val scope = rememberCoroutineScope()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val settingsOpen = remember { mutableStateOf(false) }
    val settings = remember { mutableStateOf(store.read()) }
    val monitoringEnabled = remember { mutableStateOf(store.monitoringEnabled()) }
    val messages = remember { mutableStateOf(emptyList<RemoteChatEvent>()) }
    val chatClearedAt = remember { mutableStateOf<Instant?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val tab = remember { mutableStateOf(AppTab.Chat) }
    val model = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val monitoringJobs = remember { mutableStateOf(emptyList<RemoteMonitoringJob>()) }
    val selectedMonitoringJob = remember { mutableStateOf<RemoteMonitoringJob?>(null) }
    val scheduleSnapshot = remember { mutableStateOf(RemoteSchedulerSnapshot(emptyList(), emptyList(), emptyList(), emptyList())) }
    LaunchedEffect(tab.value, settings.value) {
        if (!settings.value.paired) return@LaunchedEffect
        if (tab.value == AppTab.Chat) {
            ChatRefreshTask(api, loading, error, messages, chatClearedAt, model)
        } else if (tab.value == AppTab.Monitoring || tab.value == AppTab.Scheduler) {
            loading.value = true
            error.value = null
            try {
                if (tab.value == AppTab.Monitoring) monitoringJobs.value = api.monitoring()
                else scheduleSnapshot.value = api.scheduler()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.message ?: "Workstation unavailable."
            } finally {
                loading.value = false
            }
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ProductProfile.name) },
                actions = { TextButton(onClick = { settingsOpen.value = true }) { Text("Settings") } },
            )
        },
        bottomBar = {
            NavigationBar {
                AppTab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab.value == entry,
                        onClick = { tab.value = entry },
                        icon = {},
                        label = { Text(entry.name) },
                    )
                }
            }
        },
    ) { padding ->
        FaiSuiteAppContent(
            context, launcher, store, scope, api, settingsOpen, settings, monitoringEnabled, messages,
            chatClearedAt, error, tab, model, loading, monitoringJobs, selectedMonitoringJob, scheduleSnapshot,
        )(padding)
    }
}
