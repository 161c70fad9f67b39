/*
 * Records a job's node path, status and details; output path, current unit and percent progress
 * may be null.
 */
package com.galmenex.faisuite

data class RemoteMonitoringJob(
    val id: String,
    val name: String,
    val nodePath: String,
    val outputPath: String?,
    val status: String,
    val currentUnit: String?,
    val progressPercent: Int?,
    val details: String,
    val updatedAtUtc: String
)
