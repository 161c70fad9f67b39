package com.galmenex.faisuite

/**
 * A trigger event; frame numbers are null when the workstation did not report them.
 */
data class RemoteTaskEvent(
    val id: String,
    val occurredAtUtc: String,
    val eventType: String,
    val status: String,
    val triggerKey: String,
    val monitorId: String,
    val targetId: String,
    val frame: Int?,
    val frameStart: Int?,
    val frameEnd: Int?,
    val outputPath: String?,
    val error: String?
)
