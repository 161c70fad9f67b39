package com.galmenex.faisuite

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The colours the screens name, for a dark theme: light text stays readable on every one.
 */
object FaiVisualTokens {
    val background = Color(0xFF121417)
    val panel = Color(0xFF1C1F24)
    val border = Color(0xFF33383F)
    val brand = Color(0xFFFF7A1A)
    val primary = Color(0xFF4DA3FF)
    val success = Color(0xFF4CC37A)
    val warning = Color(0xFFFFB84D)
    val error = Color(0xFFFF5C5C)
    val muted = Color(0xFF9AA3AD)
}

@Composable
internal fun FaiSuiteTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = FaiVisualTokens.primary,
            onPrimary = FaiVisualTokens.background,
            background = FaiVisualTokens.background,
            surface = FaiVisualTokens.panel,
            error = FaiVisualTokens.error,
            outline = FaiVisualTokens.border,
        ),
    ) {
        Surface(color = FaiVisualTokens.background, content = content)
    }
}
