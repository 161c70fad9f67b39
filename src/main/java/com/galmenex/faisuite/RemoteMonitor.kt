/*
 * Carries one monitored operation's status, target, output path and update time, with optional
 * progress.
 */
package com.galmenex.faisuite

data class RemoteMonitor(
    val id: String,
    val title: String,
    val status: String,
    val operationType: String,
    val targetId: String,
    val determinate: Boolean,
    val progress: Double?,
    val outputPath: String,
    val updatedAtUtc: String
)
