/*
 * Maps a fixed dark blue palette onto a Material 3 dark color scheme and wraps content in
 * MaterialTheme, so composables inside read these colors from the theme.
 */
package com.torritix.play.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val OrionBackground = Color(0xFF06101F)
val OrionSurface = Color(0xFF0D1C2E)
val OrionSurfaceHigh = Color(0xFF13263D)
val OrionBlue = Color(0xFF3D96FF)
val OrionBlueBright = Color(0xFF67B1FF)
val OrionText = Color(0xFFF3F7FC)
val OrionMuted = Color(0xFF9CB0C7)

/**
 * Slots not set here, such as tertiary, keep the darkColorScheme defaults.
 */
private val OrionColors = darkColorScheme(
    primary = OrionBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF123B6B),
    onPrimaryContainer = Color(0xFFD9E9FF),
    secondary = OrionBlueBright,
    background = OrionBackground,
    onBackground = OrionText,
    surface = OrionSurface,
    onSurface = OrionText,
    surfaceVariant = OrionSurfaceHigh,
    onSurfaceVariant = OrionMuted,
    error = Color(0xFFFF6678),
)

@Composable
fun OrionTheme(content: @Composable () -> Unit) {
    // The same dark scheme is passed whatever the system's light or dark setting.
    MaterialTheme(
        colorScheme = OrionColors,
        content = content,
    )
}
