/*
 * Pairs a monitoring label with the colour it is shown in.
 */
package com.galmenex.faisuite

import androidx.compose.ui.graphics.Color

internal data class MonitoringState(val label: String, val color: Color)
