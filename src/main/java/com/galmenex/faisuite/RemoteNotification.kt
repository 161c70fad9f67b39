package com.galmenex.faisuite

/**
 * One notification delivery waiting on the workstation.
 */
data class RemoteNotification(
    val id: String,
    val title: String,
    val body: String,
    val lifecycle: String,
    val createdUtc: String
)
