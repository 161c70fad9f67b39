/*
 * Bundles schedules, runs, monitors and trigger events into a single scheduler state value.
 */
package com.galmenex.faisuite

data class RemoteSchedulerSnapshot(
    val schedules: List<RemoteSchedule>,
    val runs: List<RemoteRun>,
    val monitors: List<RemoteMonitor>,
    val triggerEvents: List<RemoteTaskEvent>
)
