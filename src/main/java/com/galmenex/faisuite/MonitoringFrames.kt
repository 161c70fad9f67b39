/*
 * Carries three frame values for monitoring, kept as text: current, start and end.
 */
package com.galmenex.faisuite

internal data class MonitoringFrames(val current: String, val start: String, val end: String)
