package com.galmenex.faisuite

/**
 * A 1-based frame position out of total, with the share done as 0..1.
 */
internal data class FrameProgress(val current: Int, val total: Int, val fraction: Float)
