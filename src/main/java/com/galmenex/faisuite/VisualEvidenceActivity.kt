package com.galmenex.faisuite

import java.time.Instant

internal fun sampleTasks(): RemoteSchedulerSnapshot {
    val now = Instant.parse("").toString()
    val monitor = RemoteMonitor("render-monitor", "Product turntable", "progress", "render_animation", "Scene", true, 0.64, "D:\\renders\\turntable", "")
    return RemoteSchedulerSnapshot(
        listOf(RemoteSchedule("daily-preview", "Daily viewport preview", true, "", "")),
        listOf(RemoteRun("daily-preview", "completed", "", "Preview rendered and verified.")),
        listOf(monitor),
        listOf(RemoteTaskEvent("render-progress", now, "render", "started", "render:Scene", monitor.id, "Scene", 64, 1, 100, monitor.outputPath, "")),
    )
}
