/*
 * Describes one schedule's title, enabled flag and cadence; the next due time may be null.
 */
package com.galmenex.faisuite

data class RemoteSchedule(
    val id: String,
    val title: String,
    val enabled: Boolean,
    val cadence: String,
    val nextDueAtUtc: String?
)
