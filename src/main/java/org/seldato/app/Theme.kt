package org.seldato.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The Brand Usva palette as one always-dark color scheme; the scrim keeps Material's default. */
private val UsvaScheme = darkColorScheme(
    primary = Color(0xFFF5B168),
    onPrimary = Color(0xFF2A1508),
    primaryContainer = Color(0xFF33241A),
    onPrimaryContainer = Color(0xFFF5B168),
    secondary = Color(0xFFF5B168),
    onSecondary = Color(0xFF2A1508),
    secondaryContainer = Color(0xFF33241A),
    onSecondaryContainer = Color(0xFFF5B168),
    tertiary = Color(0xFFF5B168),
    onTertiary = Color(0xFF2A1508),
    tertiaryContainer = Color(0xFF33241A),
    onTertiaryContainer = Color(0xFFF5B168),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF4A0F0C),
    errorContainer = Color(0xFF5C1B18),
    onErrorContainer = Color(0xFFFFDAD6),
    background = Color(0xFF14100F),
    onBackground = Color(0xFFEFE7DF),
    surface = Color(0xFF14100F),
    onSurface = Color(0xFFEFE7DF),
    surfaceVariant = Color(0xFF302825),
    onSurfaceVariant = Color(0xFF9E938A),
    surfaceTint = Color(0xFFF5B168),
    outline = Color(0xFF6B5F57),
    outlineVariant = Color(0xFF302825),
    inverseSurface = Color(0xFFEFE7DF),
    inverseOnSurface = Color(0xFF34291F),
    inversePrimary = Color(0xFF8A5220),
    surfaceDim = Color(0xFF14100F),
    surfaceBright = Color(0xFF3A302B),
    surfaceContainerLowest = Color(0xFF100C0B),
    surfaceContainerLow = Color(0xFF1A1512),
    surfaceContainer = Color(0xFF1E1815),
    surfaceContainerHigh = Color(0xFF261F1B),
    surfaceContainerHighest = Color(0xFF302825),
)

/** The elevated surface tint (same as the scheme's `surfaceContainer`). */
val UsvaSurface = Color(0xFF1E1815)

/** The modal/sheet scrim: the background color at 0.62 alpha. */
val UsvaScrim = Color(0xFF14100F).copy(alpha = 0.62f)

/** Brand Usva is dark-only, so the app never follows the system light/dark setting. */
@Composable
fun SeldaToTheme(content: @Composable () -> Unit) {
    // The scheme is passed unconditionally, so dynamic color and the system dark setting never
    // change it.
    MaterialTheme(
        colorScheme = UsvaScheme,
        content = content,
    )
}
