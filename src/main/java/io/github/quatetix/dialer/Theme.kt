/*
 * Wraps Compose content in MaterialTheme with a color scheme built from AuroraTokens, choosing the
 * dark or light set from the system setting. Both sets map the same roles: the accent drives
 * primary and secondary, and the surface-container roles reuse the background, surface and
 * elevated tokens, from lowest to highest.
 */
package io.github.quatetix.dialer

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Descendants read these colors through MaterialTheme.colorScheme. Any role not named here keeps
 * the Material 3 default from darkColorScheme or lightColorScheme.
 */
@Composable
fun AuroraTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme reads the current configuration, so a change in system mode rebuilds the
    // scheme when this recomposes. The error colors are literals rather than tokens. The dark set
    // gives surfaceBright the elevated token, while the light set gives it the surface token.
    val scheme = if (isSystemInDarkTheme()) darkColorScheme(
        primary = AuroraTokens.darkAccent,
        onPrimary = AuroraTokens.darkOnAccent,
        secondary = AuroraTokens.darkAccent,
        onSecondary = AuroraTokens.darkOnAccent,
        secondaryContainer = AuroraTokens.darkElevated,
        onSecondaryContainer = AuroraTokens.darkText,
        background = AuroraTokens.darkBackground,
        onBackground = AuroraTokens.darkText,
        surface = AuroraTokens.darkSurface,
        onSurface = AuroraTokens.darkText,
        surfaceVariant = AuroraTokens.darkElevated,
        onSurfaceVariant = AuroraTokens.darkSecondary,
        surfaceBright = AuroraTokens.darkElevated,
        surfaceContainer = AuroraTokens.darkSurface,
        surfaceContainerHigh = AuroraTokens.darkElevated,
        surfaceContainerHighest = AuroraTokens.darkElevated,
        surfaceContainerLow = AuroraTokens.darkSurface,
        surfaceContainerLowest = AuroraTokens.darkBackground,
        surfaceDim = AuroraTokens.darkBackground,
        outline = AuroraTokens.darkBorder,
        error = Color(0xFFF07178),
    ) else lightColorScheme(
        primary = AuroraTokens.lightAccent,
        onPrimary = AuroraTokens.lightOnAccent,
        secondary = AuroraTokens.lightAccent,
        onSecondary = AuroraTokens.lightOnAccent,
        secondaryContainer = AuroraTokens.lightElevated,
        onSecondaryContainer = AuroraTokens.lightText,
        background = AuroraTokens.lightBackground,
        onBackground = AuroraTokens.lightText,
        surface = AuroraTokens.lightSurface,
        onSurface = AuroraTokens.lightText,
        surfaceVariant = AuroraTokens.lightElevated,
        onSurfaceVariant = AuroraTokens.lightSecondary,
        surfaceBright = AuroraTokens.lightSurface,
        surfaceContainer = AuroraTokens.lightSurface,
        surfaceContainerHigh = AuroraTokens.lightElevated,
        surfaceContainerHighest = AuroraTokens.lightElevated,
        surfaceContainerLow = AuroraTokens.lightSurface,
        surfaceContainerLowest = AuroraTokens.lightBackground,
        surfaceDim = AuroraTokens.lightBackground,
        outline = AuroraTokens.lightBorder,
        error = Color(0xFFB13242),
    )
    // The scheme is passed as built, and typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(colorScheme = scheme, content = content)
}
