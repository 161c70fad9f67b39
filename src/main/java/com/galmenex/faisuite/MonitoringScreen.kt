/*
 * Shows remote Houdini monitoring jobs as a scrolling list of status cards, plus a dialog with one
 * job's details. MonitoringScreen shows an optional error line, then either an empty-state panel
 * or a lazy list of MonitoringCard items. A loading strip is added at the end of that list. Each
 * card gets its badge text and accent colour from monitoringState, pulls frame numbers out of
 * currentUnit with parseMonitoringFrames, and formats its timestamp with monitoringTime. These
 * helpers are pure functions of the job's fields and keep no shared state. The OPEN button returns
 * the job through onOpen, and MonitoringDetail shows one job with close and delete callbacks.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun MonitoringScreen(
    jobs: List<RemoteMonitoringJob>,
    loading: Boolean,
    error: String,
    onOpen: (RemoteMonitoringJob) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FaiVisualTokens.background)
            .padding(14.dp),
    ) {
        Text(
            "Monitored Tasks",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "HOUDINI MONITORING",
            color = FaiVisualTokens.brand,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(14.dp))

        // The error line sits above the list and also shows when jobs are present; an error made
        // only of whitespace is hidden.
        if (error.isNotBlank()) {
            Text(
                "Error: $error",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
        }

        // The empty panel appears only when loading is false, so a first load with no jobs falls
        // through to a list holding just the loading strip. Column is inline, so this return
        // leaves MonitoringScreen itself.
        if (jobs.isEmpty() && !loading) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, FaiVisualTokens.border)
                    .background(FaiVisualTokens.panel)
                    .padding(16.dp),
            ) {
                Text("No monitored tasks to show", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Render, cache, simulation, and PDG monitors will appear here.",
                    color = FaiVisualTokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            return
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying by id keeps each card's item state with its job when the list changes order;
            // LazyColumn requires these ids to be unique.
            items(jobs, key = { it.id }) { job ->
                MonitoringCard(job = job, onOpen = onOpen)
            }
            // The strip goes after the cards, so a refresh shows under the existing items and does
            // not replace them.
            if (loading) {
                item { LoadingStrip() }
            }
        }
    }
}

@Composable
private fun MonitoringCard(
    job: RemoteMonitoringJob,
    onOpen: (RemoteMonitoringJob) -> Unit,
) {
    val state = monitoringState(job.status)
    val frames = parseMonitoringFrames(job.currentUnit)
    // A missing percent counts as 0 for the bar and the label, but the branch below still tests
    // the original nullable value.
    val progress = job.progressPercent ?: 0

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, FaiVisualTokens.border)
            .background(FaiVisualTokens.panel),
    ) {
        // A 3dp stripe across the top of the card, coloured by status.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .background(state.color),
        )
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        job.name,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        monitoringKind(job),
                        color = FaiVisualTokens.muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.width(10.dp))
                MonitoringBadge(state.label, state.color)
            }

            Spacer(Modifier.height(12.dp))

            // There are three layouts: frame text that parses gives frame rows, a bar and a
            // percent; otherwise a known percent gives a line of text and a bar; with neither, a
            // message is shown.
            if (frames != null) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Start frame: ${frames.start}", style = MaterialTheme.typography.bodySmall)
                    Text("End frame: ${frames.end}", style = MaterialTheme.typography.bodySmall)
                }
                Text("Current frame: ${frames.current}", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))
                // The percent is scaled and clamped, so 250 draws a full bar and -5 an empty one;
                // the label below still prints the raw value.
                LinearProgressIndicator(
                    progress = { (progress / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                    color = state.color,
                    trackColor = Color(0xFF444444),
                )
                Spacer(Modifier.height(5.dp))
                Text("$progress%", color = FaiVisualTokens.muted, style = MaterialTheme.typography.labelSmall)
            } else if (job.progressPercent != null) {
                Text(
                    job.currentUnit ?: "$progress%",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(
                    progress = { (progress / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                    color = state.color,
                    trackColor = Color(0xFF444444),
                )
            } else {
                Text(
                    job.details.ifBlank { monitoringStateMessage(job.status) },
                    color = FaiVisualTokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(Modifier.height(10.dp))
            MonitoringMetadata("Target", job.nodePath)
            MonitoringMetadata("Updated", monitoringTime(job.updatedAtUtc))
            // The Output row is skipped for null or blank paths.
            if (!job.outputPath.isNullOrBlank()) {
                MonitoringMetadata("Output", job.outputPath)
            }
            TextButton(onClick = { onOpen(job) }) { Text("OPEN") }
        }
    }
}

@Composable
fun MonitoringDetail(
    job: RemoteMonitoringJob,
    onClose: () -> Unit,
    onDelete: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(job.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val state = monitoringState(job.status)
                MonitoringBadge(state.label, state.color)
                MonitoringMetadata("Node", job.nodePath)
                // The dialog shows any non-null output path, including a blank one, whereas the
                // card hides blank paths.
                job.outputPath?.let { MonitoringMetadata("Output", it) }
                job.currentUnit?.let { MonitoringMetadata("Work", it) }
                job.progressPercent?.let { MonitoringMetadata("Progress", "$it%") }
                MonitoringMetadata("Updated", monitoringTime(job.updatedAtUtc))
                if (job.details.isNotBlank()) {
                    Text(job.details, color = FaiVisualTokens.muted)
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text("CLOSE") } },
        dismissButton = {
            if (job.status.lowercase() in listOf("completed", "failed", "cancelled")) {
                // Delete is offered only for completed, failed or cancelled jobs, in any letter
                // case; other statuses get no dismiss button.
                TextButton(onDelete) { Text("DELETE RECORD") }
            }
        },
    )
}

// Matches progress text of the form "frame <current> of <end> (start <start>)".
private val monitoringFramePattern = Regex(
    """^frame\s+([0-9]+(?:\.[0-9]+)?)\s+of\s+([0-9]+(?:\.[0-9]+)?)\s+\(start\s+([0-9]+(?:\.[0-9]+)?)\)$""",
    RegexOption.IGNORE_CASE,
)

/**
 * The whole string must match, so null or any extra text returns null. Example: "Frame 12.0 of 240
 * (start 1)" gives current "12", end "240", start "1". Note the capture order is current, end,
 * start. clean drops a trailing ".0" from whole numbers and leaves "12.5" as it is.
 */
private fun parseMonitoringFrames(value: String?): MonitoringFrames? {
    val match = value?.let(monitoringFramePattern::matchEntire) ?: return null
    fun clean(raw: String): String {
        val number = raw.toDoubleOrNull() ?: return raw
        return if (number % 1.0 == 0.0) number.toInt().toString() else raw
    }
    return MonitoringFrames(
        current = clean(match.groupValues[1]),
        end = clean(match.groupValues[2]),
        start = clean(match.groupValues[3]),
    )
}

/**
 * Status is matched without regard to case, and "starting" is shown as RUNNING. Any other status
 * is uppercased and cut to 18 characters in the warning colour, for example "queued" becomes
 * "QUEUED".
 */
private fun monitoringState(status: String): MonitoringState =
    when (status.lowercase()) {
        "completed" -> MonitoringState("COMPLETED", FaiVisualTokens.success)
        "failed" -> MonitoringState("FAILED", FaiVisualTokens.error)
        "cancelled" -> MonitoringState("CANCELLED", FaiVisualTokens.muted)
        "running", "starting" -> MonitoringState("RUNNING", FaiVisualTokens.primary)
        else -> MonitoringState(status.uppercase().take(18), FaiVisualTokens.warning)
    }

/**
 * The first true branch wins: any currentUnit containing "frame" is labelled a render monitor even
 * when an output path exists; otherwise a null or blank output path gives the generic label.
 */
private fun monitoringKind(job: RemoteMonitoringJob): String =
    when {
        job.currentUnit?.contains("frame", ignoreCase = true) == true -> "Render monitor"
        job.outputPath.isNullOrBlank() -> "Houdini monitor"
        else -> "Cache or render monitor"
    }

/**
 * Running, starting and unknown statuses all get the waiting message. Cards show it only when
 * details is blank and there is no percent.
 */
private fun monitoringStateMessage(status: String): String =
    when (status.lowercase()) {
        "completed" -> "Houdini reported the monitored task completed."
        "failed" -> "Houdini reported the monitored task failed."
        "cancelled" -> "The monitored task was cancelled."
        else -> "Waiting for Houdini's first measured progress update."
    }

@Composable
private fun LoadingStrip() {
    // No progress lambda is given, so this bar is indeterminate.
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth().height(3.dp),
        color = FaiVisualTokens.primary,
        trackColor = FaiVisualTokens.border,
    )
}

/**
 * The outline uses the same colour as the label text.
 */
@Composable
private fun MonitoringBadge(label: String, color: Color) {
    Text(
        label,
        modifier = Modifier.border(1.dp, color).padding(horizontal = 8.dp, vertical = 4.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun MonitoringMetadata(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 3.dp)) {
        Text(
            "$label:",
            modifier = Modifier.width(68.dp),
            color = FaiVisualTokens.muted,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelSmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Instant.parse accepts only ISO instant text. The result is shown in the device's time zone, with
 * month names from the default locale. If parsing fails for any reason, the raw text is returned,
 * or "Not available" when it is blank.
 */
private fun monitoringTime(timestamp: String): String =
    runCatching {
        Instant.parse(timestamp).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d, HH:mm"))
    }.getOrElse { timestamp.ifBlank { "Not available" } }
