/*
 * Renders the scheduler screen from one RemoteSchedulerSnapshot as a single lazy list: a section
 * of schedule cards, a section of monitor cards, and a refreshing line while loading. Each
 * schedule card is paired with the first run in snapshot.runs whose scheduleId matches. Each
 * monitor card gets the trigger events that pass matchingEvents, sorted newest first, and treats
 * the first of them as its latest event. Labels and colours come from monitorState and
 * scheduleState as TaskState pairs. Timestamps are ISO instants read with Instant.parse, and any
 * text that will not parse is shown as it stands.
 */
package com.galmenex.faisuite

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Local aliases for the shared visual tokens. Primary marks running work, green marks completion,
 * red marks failure, amber marks scheduled or unknown states, and muted marks disabled, cancelled
 * and secondary text.
 */
private val TaskPrimary = FaiVisualTokens.primary
private val TaskBrand = FaiVisualTokens.brand
private val TaskGreen = FaiVisualTokens.success
private val TaskAmber = FaiVisualTokens.warning
private val TaskMuted = FaiVisualTokens.muted
private val TaskPanel = FaiVisualTokens.panel
private val TaskBorder = FaiVisualTokens.border
private val TaskRed = FaiVisualTokens.error

/**
 * Stateless screen: the caller owns the snapshot, the loading flag and the error text, and a blank
 * error string hides the error line.
 */
@Composable
fun SchedulerScreen(
    snapshot: RemoteSchedulerSnapshot,
    loading: Boolean,
    error: String
) {
    Column(modifier = Modifier.fillMaxSize().background(FaiVisualTokens.background).padding(14.dp)) {
        Text("Scheduler", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("SCHEDULED TASKS", style = MaterialTheme.typography.labelSmall, color = TaskBrand)
        Spacer(Modifier.height(14.dp))

        if (error.isNotBlank()) {
            Text(
                "Error: $error",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
            Spacer(Modifier.height(10.dp))
        }

        // Only the schedule list and the loading flag choose between the empty card and the list.
        // While loading, the list is composed even with no schedules, so the refreshing line can
        // still appear.
        if (snapshot.schedules.isEmpty() && !loading) EmptyTasks() else LazyColumn(
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (snapshot.schedules.isNotEmpty()) {
                item { SectionLabel("Schedules", topPadding = false) }
                // The prefixes keep schedule keys and monitor keys from colliding inside the same
                // LazyColumn. Which run counts as the card's last run depends on the order of
                // snapshot.runs.
                items(snapshot.schedules, key = { "schedule-${it.id}" }) { schedule ->
                    ScheduleCard(schedule, snapshot.runs.firstOrNull { it.scheduleId == schedule.id })
                }
            }
            if (snapshot.monitors.isNotEmpty()) {
                item { SectionLabel("Monitors", topPadding = true) }
                // Timestamps that fail to parse map to null, and nulls sort last in descending
                // order, so such events fall below every dated event.
                items(snapshot.monitors, key = { "monitor-${it.id}" }) { monitor ->
                    MonitorCard(monitor, matchingEvents(monitor, snapshot.triggerEvents).sortedByDescending { runCatching { Instant.parse(it.occurredAtUtc) }.getOrNull() })
                }
            }
            if (loading) item {
                Text("Refreshing scheduled tasks…", style = MaterialTheme.typography.bodySmall, color = TaskMuted)
            }
        }
    }
}

@Composable
private fun EmptyTasks() {
    Column(
        modifier = Modifier.fillMaxWidth().border(1.dp, TaskBorder).background(TaskPanel).padding(16.dp)
    ) {
        Text("No scheduled tasks to show", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
            "Scheduled work will appear here.",
            style = MaterialTheme.typography.bodySmall,
            color = TaskMuted
        )
    }
}

@Composable
private fun SectionLabel(title: String, topPadding: Boolean = false) {
    Text(
        title.uppercase(),
        modifier = Modifier.padding(top = if (topPadding) 10.dp else 0.dp, bottom = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = TaskBrand,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun MonitorCard(monitor: RemoteMonitor, events: List<RemoteTaskEvent>) {
    // The caller passes events newest first, so the first one is the latest.
    val latest = events.firstOrNull()
    val state = monitorState(monitor, latest)
    // A determinate monitor's progress is read as a 0..1 fraction spread over 100 pseudo-frames:
    // 0.374 gives "Frame 37 of 100" and a fraction of 0.374. Current is at least 1, so 0.0 still
    // reads "Frame 1". Without such progress, the frame fields of the latest event are used, and
    // the result is null if neither source applies.
    val progress = monitor.progress?.takeIf { monitor.determinate }?.let {
        FrameProgress(
            current = (it * 100).roundToInt().coerceAtLeast(1),
            total = 100,
            fraction = it.toFloat().coerceIn(0f, 1f)
        )
    } ?: latest?.let(::frameProgress)

    Column(
        modifier = Modifier.fillMaxWidth().border(1.dp, TaskBorder).background(TaskPanel)
    ) {
        Box(Modifier.fillMaxWidth().height(3.dp).background(state.color))
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        monitor.title,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(monitorKind(monitor), color = TaskMuted, style = MaterialTheme.typography.labelMedium)
                }
                Spacer(Modifier.width(10.dp))
                StatusBadge(state.label, state.color)
            }

            Spacer(Modifier.height(12.dp))
            // There are three cases: a numbered bar when progress is known, an indeterminate bar
            // for active monitor statuses, and otherwise a text summary.
            if (progress != null) {
                Text("Frame ${progress.current} of ${progress.total}", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(
                    progress = { progress.fraction },
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                    color = state.color,
                    trackColor = Color(0xFF444444)
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    "${(progress.fraction * 100).roundToInt()}%",
                    style = MaterialTheme.typography.labelSmall,
                    color = TaskMuted
                )
            } else if (monitor.status in listOf("queued", "started", "progress", "armed")) {
                // No progress figure is available here, so the indicator below is left
                // indeterminate.
                Text(
                    "${hostName()} reports this task is running.",
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                    color = state.color,
                    trackColor = Color(0xFF444444)
                )
            } else {
                Text(
                    if (latest == null) "Waiting for the first matching ${hostName()} event."
                    else latestSummary(latest),
                    style = MaterialTheme.typography.bodySmall,
                    color = TaskMuted
                )
            }

            // The latest event's non-blank target takes precedence over the monitor's own target,
            // and the line is skipped when both are blank.
            monitorTarget(monitor, latest)?.let {
                Spacer(Modifier.height(10.dp))
                MetadataLine("Target", it)
            }

            if (latest != null) {
                MetadataLine("Updated", formatTaskTime(latest.occurredAtUtc))
                // MetadataLine returns Unit, so the monitor's output path is used only when the
                // event's path is null or blank. Both are shown only once an event exists.
                latest.outputPath?.takeIf { it.isNotBlank() }?.let { MetadataLine("Output", it) }
                    ?: monitor.outputPath?.takeIf { it.isNotBlank() }?.let { MetadataLine("Output", it) }
            }

            if (events.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "RECENT EVENTS",
                    style = MaterialTheme.typography.labelSmall,
                    color = TaskMuted,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(5.dp))
                // At most the three newest events are listed.
                events.take(3).forEach { EventLine(it) }
            }
        }
    }
}

@Composable
private fun ScheduleCard(schedule: RemoteSchedule, run: RemoteRun?) {
    val state = scheduleState(schedule, run)
    Column(
        modifier = Modifier.fillMaxWidth().border(1.dp, TaskBorder).background(TaskPanel)
    ) {
        Box(Modifier.fillMaxWidth().height(3.dp).background(state.color))
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(
                    schedule.title,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.width(10.dp))
                StatusBadge(state.label, state.color)
            }
            Spacer(Modifier.height(9.dp))
            // The cadence text is shown when there is no next due time.
            MetadataLine("Next", schedule.nextDueAtUtc?.let(::formatTaskTime) ?: schedule.cadence)
            if (run != null) {
                MetadataLine("Last run", formatTaskTime(run.runAtUtc))
                // The detail appears only when it is not blank, cut to three lines.
                run.detail?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(5.dp))
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = TaskMuted,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

@Composable
private fun StatusBadge(label: String, color: Color) {
    Text(
        label,
        modifier = Modifier.border(1.dp, color).padding(horizontal = 8.dp, vertical = 4.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The fixed 68dp label column keeps values aligned across consecutive lines. Values wrap to at
 * most two lines before being ellipsized.
 */
@Composable
private fun MetadataLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            "$label:",
            modifier = Modifier.width(68.dp),
            color = TaskMuted,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The fixed 78dp status column lines up the timestamps of stacked event rows.
 */
@Composable
private fun EventLine(event: RemoteTaskEvent) {
    val color = statusColor(event.status)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(7.dp).background(color))
        Spacer(Modifier.width(8.dp))
        Text(
            event.status.uppercase(),
            modifier = Modifier.width(78.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold
        )
        Text(
            formatTaskTime(event.occurredAtUtc),
            style = MaterialTheme.typography.labelSmall,
            color = TaskMuted
        )
    }
}

/**
 * An event belongs to a monitor when its monitorId matches. Events with a blank monitorId are
 * matched instead by an equal targetId or by a triggerKey containing the monitor's targetId.
 * Survivors must also not predate the monitor's updatedAtUtc.
 */
private fun matchingEvents(monitor: RemoteMonitor, events: List<RemoteTaskEvent>): List<RemoteTaskEvent> =
    events.filter { event ->
        val scopedEvent = event.monitorId == monitor.id ||
            (event.monitorId.isBlank() && (event.targetId == monitor.targetId || event.triggerKey.contains(monitor.targetId)))
        scopedEvent && occurredAfterMonitorCreated(event.occurredAtUtc, monitor.updatedAtUtc)
    }

/**
 * An equal timestamp counts as after. The event is kept when the monitor time is blank or when
 * either timestamp fails to parse.
 */
private fun occurredAfterMonitorCreated(eventTime: String, monitorTime: String): Boolean {
    return runCatching {
        monitorTime.isBlank() || !Instant.parse(eventTime).isBefore(Instant.parse(monitorTime))
    }.getOrDefault(true)
}

/**
 * The order of checks matters: the monitor's own status decides first. The latest event's status
 * is used only for monitor statuses not listed above. With no event either, the result is an amber
 * UNKNOWN.
 */
private fun monitorState(monitor: RemoteMonitor, latest: RemoteTaskEvent?): TaskState {
    return when {
        monitor.status == "disabled" -> TaskState("DISABLED", TaskMuted)
        monitor.status in listOf("queued", "started", "progress", "armed") ->
            TaskState(if (monitor.status == "armed") "ARMED" else "RUNNING", TaskPrimary)
        monitor.status == "completed" -> TaskState("COMPLETED", TaskGreen)
        monitor.status == "failed" -> TaskState("FAILED", TaskRed)
        monitor.status in listOf("cancelled", "stale") -> TaskState(monitor.status.uppercase(), TaskMuted)
        latest != null -> TaskState(latest.status.uppercase(), statusColor(latest.status))
        else -> TaskState("UNKNOWN", TaskAmber)
    }
}

/**
 * Matching uses case-insensitive substrings, and fail/error is checked before start/run, so
 * "run_failed" becomes FAILED. Any other run status is shown in green, uppercased and cut to 18
 * characters; "succeeded", for example, becomes "SUCCEEDED".
 */
private fun scheduleState(schedule: RemoteSchedule, run: RemoteRun?): TaskState {
    return when {
        !schedule.enabled -> TaskState("DISABLED", TaskMuted)
        run == null -> TaskState("SCHEDULED", TaskAmber)
        run.status.contains("fail", ignoreCase = true) || run.status.contains("error", ignoreCase = true) ->
            TaskState("FAILED", TaskRed)
        run.status.contains("start", ignoreCase = true) || run.status.contains("run", ignoreCase = true) ->
            TaskState("RUNNING", TaskPrimary)
        else -> TaskState(run.status.uppercase().take(18), TaskGreen)
    }
}

/**
 * Underscores become spaces and only the first character is uppercased, so "render_video" gives
 * "Render video monitor".
 */
private fun monitorKind(monitor: RemoteMonitor): String {
    val label = monitor.operationType.replace("_", " ").replaceFirstChar { it.uppercase() }
    return "$label monitor"
}

private fun monitorTarget(monitor: RemoteMonitor, latest: RemoteTaskEvent?): String? {
    val eventTarget = latest?.targetId?.takeIf { it.isNotBlank() }
    val monitorTarget = monitor.targetId.takeIf { it.isNotBlank() }
    return eventTarget ?: monitorTarget
}

/**
 * With no frame, a completed event counts as 1 of 1 and any other status gives null. Missing
 * bounds also give null. For start 10, end 20 and frame 15: total is 11, current is 6 and the
 * fraction is about 0.545. Current is clamped to 1..total, so frames outside the range show the
 * nearest end.
 */
private fun frameProgress(event: RemoteTaskEvent): FrameProgress? {
    val frame = event.frame
    val start = event.frameStart
    val end = event.frameEnd
    if (frame == null) return if (event.status == "completed") FrameProgress(1, 1, 1f) else null
    if (start == null || end == null) return null
    // A reversed range (end before start) counts frames downwards.
    val total = abs(end - start) + 1
    val current = if (end >= start) frame - start + 1 else start - frame + 1
    return FrameProgress(current.coerceIn(1, total), total, (current.toFloat() / total.toFloat()).coerceIn(0f, 1f))
}

/**
 * A failed event shows its own error text when that text is not blank, and the generic failure
 * sentence otherwise.
 */
private fun latestSummary(event: RemoteTaskEvent): String = when (event.status) {
    "completed" -> "${hostName()} reported the monitored task completed."
    "failed" -> event.error.takeUnless { it.isNullOrBlank() } ?: "${hostName()} reported the monitored task failed."
    "cancelled" -> "The monitored task was cancelled."
    else -> "Latest event: ${event.status}."
}

/**
 * Only the started, completed and failed statuses get their own colours; every other status is
 * muted.
 */
private fun statusColor(status: String): Color = when (status) {
    "started" -> TaskPrimary
    "completed" -> TaskGreen
    "failed" -> TaskRed
    else -> TaskMuted
}

/**
 * Times are shown in the device's zone as month, day and 24-hour time, with no year. Text that
 * will not parse is returned as it is, and blank text becomes "Not available".
 */
private fun formatTaskTime(timestamp: String): String = runCatching {
    Instant.parse(timestamp)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("MMM d, HH:mm"))
}.getOrElse { timestamp.ifBlank { "Not available" } }

/**
 * A fixed prefix is removed from the product name, and the full name is kept if removing it leaves
 * nothing.
 */
private fun hostName(): String = ProductProfile.name.removePrefix("fAI Remote for ").ifBlank { ProductProfile.name }
