package com.galmenex.faisuite

/**
 * One run of a schedule; runAtUtc stays an unparsed string and detail may be absent.
 */
data class RemoteRun(
    val scheduleId: String,
    val status: String,
    val runAtUtc: String,
    val detail: String?
)
