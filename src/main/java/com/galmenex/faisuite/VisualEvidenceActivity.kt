package com.galmenex.faisuite

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import java.time.Instant

/**
 * Shows the scheduler screen with sampleTasks(). Its content is the hand-written lambda_1: a
 * composable lambda written in this file would make the compiler generate a second class of the
 * same name.
 */
class VisualEvidenceActivity : ComponentActivity() {
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = `ComposableSingletons$VisualEvidenceActivityKt`.lambda_1 as @Composable () -> Unit)
    }
}

internal fun sampleTasks(): RemoteSchedulerSnapshot {
    val now = Instant.now().toString()
    val monitor = RemoteMonitor("render-monitor", "Product turntable", "progress", "render_animation", "Scene", true, 0.64, "D:\\renders\\turntable", "")
    return RemoteSchedulerSnapshot(
        listOf(RemoteSchedule("daily-preview", "Daily viewport preview", true, "", "")),
        listOf(RemoteRun("daily-preview", "completed", "", "Preview rendered and verified.")),
        listOf(monitor),
        listOf(RemoteTaskEvent("render-progress", now, "render", "started", "render:Scene", monitor.id, "Scene", 64, 1, 100, monitor.outputPath, "")),
    )
}
