/*
 * Shows the app's main content area as exactly one screen, picked from shared state: connection
 * settings while they are open, an empty-connection prompt while unpaired, and otherwise the
 * screen for the current tab. Every piece of state is a MutableState handed in by the caller, so
 * writes made in the callbacks here recompose any UI that reads those holders. Network actions run
 * in coroutines on the given scope, and each task gets the api plus the holders it updates. The
 * chat, monitoring and scheduler screens all read the same loading and error holders.
 */
package com.galmenex.faisuite

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every field comes from the constructor, so the caller owns each
 * holder and decides how long it lives.
 */
internal class FaiSuiteAppContent(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val store: ConnectionStore,
    private val scope: CoroutineScope,
    private val api: RemoteApi,
    private val settingsOpen: MutableState<Boolean>,
    private val settings: MutableState<ConnectionSettings>,
    private val monitoringEnabled: MutableState<Boolean>,
    private val messages: MutableState<List<RemoteChatEvent>>,
    private val chatClearedAt: MutableState<Instant?>,
    private val error: MutableState<String?>,
    private val tab: MutableState<AppTab>,
    private val model: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val monitoringJobs: MutableState<List<RemoteMonitoringJob>>,
    private val selectedMonitoringJob: MutableState<RemoteMonitoringJob?>,
    private val scheduleSnapshot: MutableState<RemoteSchedulerSnapshot>,
) {
    /**
     * As an invoke operator the instance can be called like a composable function, for example
     * content(padding). Reading each .value here subscribes this composition to that holder.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The padding is applied after fillMaxSize, so the caller's insets shrink the area the
        // screens are drawn in.
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // The branch order is a priority. Open settings hide everything else, even when
            // unpaired, and the tab is only consulted once the connection is paired.
            if (settingsOpen.value) {
                // In onClearConnection, monitoring is switched off before the store is cleared.
                // Settings are then read back from the store, so the screen shows the cleared
                // values rather than the old ones.
                ConnectionScreen(
                    settings = settings.value,
                    isMonitoringEnabled = monitoringEnabled.value,
                    onDismiss = {
                        settingsOpen.value = false
                    },
                    onSaved = { saved, restored, restoreError ->
                        settings.value = saved
                        messages.value = restored
                        chatClearedAt.value = null
                        error.value = restoreError
                        settingsOpen.value = false
                    },
                    onClearConnection = {
                        setMonitoring(context, launcher, store, monitoringEnabled, false)
                        store.clear()
                        settings.value = store.read()
                    },
                    onEnableMonitoring = { enabled ->
                        setMonitoring(context, launcher, store, monitoringEnabled, enabled)
                    },
                )
            } else if (!settings.value.paired) {
                // Opening settings is the only action here, so the user can reach the tabs only by
                // going through the connection screen.
                EmptyConnection(
                    onOpenSettings = {
                        settingsOpen.value = true
                    },
                )
            } else if (tab.value == AppTab.Chat) {
                // onClearLocal makes no api call. It only records the time and empties the list.
                ChatScreen(
                    messages = messages.value,
                    model = model.value,
                    loading = loading.value,
                    error = error.value,
                    onSend = { text ->
                        scope.launch {
                            // The chat tasks also get chatClearedAt, which local clear sets and a
                            // successful save resets to null.
                            ChatSendTask(text, api, loading, error, messages, chatClearedAt, model)
                        }
                    },
                    onRefresh = {
                        scope.launch {
                            // Refresh gets the same holders as send, without the text.
                            ChatRefreshTask(api, loading, error, messages, chatClearedAt, model)
                        }
                    },
                    onClearLocal = {
                        chatClearedAt.value = Instant.now()
                        messages.value = emptyList()
                    },
                )
            } else if (tab.value == AppTab.Monitoring) {
                // orEmpty turns a null error into an empty string for this screen, and the chat
                // tab shares this same error holder.
                MonitoringScreen(
                    jobs = monitoringJobs.value,
                    loading = loading.value,
                    error = error.value.orEmpty(),
                    onOpen = { selectedMonitoringJob.value = it },
                )
                // Read once into a local so the null check smart-casts it. The delete lambda then
                // keeps this job even if the selection changes.
                val selectedJob = selectedMonitoringJob.value
                // Inside a Box, later children draw on top, so the detail view sits above the job
                // list rather than replacing it.
                if (selectedJob != null) {
                    MonitoringDetail(
                        job = selectedJob,
                        onClose = { selectedMonitoringJob.value = null },
                        onDelete = {
                            scope.launch {
                                // The task gets both the list and the selection holders, so it can
                                // update either after the delete.
                                MonitoringJobTask(
                                    api,
                                    selectedJob,
                                    monitoringJobs,
                                    selectedMonitoringJob,
                                    error,
                                )
                            }
                        },
                    )
                }
            } else if (tab.value == AppTab.Scheduler) {
                // No callbacks are passed, so this tab only displays the snapshot and cannot
                // change any shared state.
                SchedulerScreen(
                    snapshot = scheduleSnapshot.value,
                    loading = loading.value,
                    error = error.value.orEmpty(),
                )
            } else {
                // Any tab other than Chat, Monitoring or Scheduler ends up here, and this screen
                // gets only the api and none of the shared holders.
                ControlScreen(api = api)
            }
        }
    }
}
