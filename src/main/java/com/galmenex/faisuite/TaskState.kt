/*
 * Pairs a task's display label with the Compose colour it is shown in.
 */
package com.galmenex.faisuite

import androidx.compose.ui.graphics.Color

internal data class TaskState(val label: String, val color: Color)
