/*
 * Renders a lazy-grid cell heading: the given name upper-cased, bold, in the brand colour, with
 * 8dp of space above it.
 */
package com.galmenex.faisuite

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyGridItemScope.ControlGridLabel(name: String) { Text(name.uppercase(), modifier = Modifier.padding(top = 8.dp), color = FaiVisualTokens.brand, fontWeight = FontWeight.Bold) }
