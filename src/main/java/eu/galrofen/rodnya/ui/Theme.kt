/*
 * Builds the app's visual theme from fixed light and dark Material3 colour schemes and a partial
 * typography scale whose sizes come from Type. RodnyaTheme takes one darkTheme flag, by default
 * the system setting, and uses it to choose both the colour scheme and the matching Tokens set.
 * Material colours and the app's own status, call and veil colours therefore switch together.
 * Content is composed inside both providers, so it can read MaterialTheme and LocalTokens alike.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

// Material3 colour schemes plus the typography scale used by the app.
private val LightColors = lightColorScheme(
  primary = Color(0xFF0C6E56), onPrimary = Color.White,
  primaryContainer = Color(0xFFDBEDE6), onPrimaryContainer = Color(0xFF06342A),
  secondary = Color(0xFF3D6B5C), onSecondary = Color.White,
  secondaryContainer = Color(0xFFCFE4DA), onSecondaryContainer = Color(0xFF0A3529),
  tertiary = Color(0xFF8A5A3B), onTertiary = Color.White,
  tertiaryContainer = Color(0xFFF2E2D6), onTertiaryContainer = Color(0xFF3A2318),
  background = Color(0xFFE7ECE6), onBackground = Color(0xFF111A1C),
  surface = Color.White, onSurface = Color(0xFF111A1C),
  surfaceVariant = Color(0xFFEEF2ED), onSurfaceVariant = Color(0xFF4E5C53),
  error = Color(0xFFB4311F), onError = Color.White,
  outline = Color(0xFF6D7C73), outlineVariant = Color(0xFFCBD6C9),
  surfaceContainer = Color(0xFFF9FBF8), surfaceContainerHigh = Color(0xFFFCFDFB),
  surfaceContainerHighest = Color.White, surfaceContainerLow = Color(0xFFF5F8F3),
  surfaceContainerLowest = Color(0xFFF1F5EF),
)

/**
 * Each surface container step from Lowest to Highest gets lighter, as in the light scheme; error
 * and onError here are the same values as the dark badFg and badBg tokens.
 */
private val DarkColors = darkColorScheme(
  primary = Color(0xFF3FC7A2), onPrimary = Color(0xFF04201A),
  primaryContainer = Color(0xFF123029), onPrimaryContainer = Color(0xFFCDEEE2),
  secondary = Color(0xFF8FC4B2), onSecondary = Color(0xFF08281F),
  secondaryContainer = Color(0xFF1B3B33), onSecondaryContainer = Color(0xFFCFE4DA),
  tertiary = Color(0xFFD3A98C), onTertiary = Color(0xFF32200F),
  tertiaryContainer = Color(0xFF3D2A1D), onTertiaryContainer = Color(0xFFF2E2D6),
  background = Color(0xFF10171A), onBackground = Color(0xFFE9F0EC),
  surface = Color(0xFF182124), onSurface = Color(0xFFE9F0EC),
  surfaceVariant = Color(0xFF1E282B), onSurfaceVariant = Color(0xFF8A9C97),
  error = Color(0xFFF0A091), onError = Color(0xFF33201C),
  outline = Color(0xFF7A8C86), outlineVariant = Color(0xFF26332F),
  surfaceContainer = Color(0xFF192225), surfaceContainerHigh = Color(0xFF1E282B),
  surfaceContainerHighest = Color(0xFF243033), surfaceContainerLow = Color(0xFF151D20),
  surfaceContainerLowest = Color(0xFF0B1113),
)

// Only the roles the app overrides; the rest keep the Material defaults.
private val AppTypography = Typography(
  titleLarge = TextStyle(fontSize = Type.xl, lineHeight = 28.sp),
  bodyLarge = TextStyle(fontSize = Type.body, lineHeight = 24.sp),
  labelLarge = TextStyle(fontSize = Type.m),
)

@Composable
fun RodnyaTheme(
  darkTheme: Boolean = isSystemInDarkTheme(),
  content: @Composable () -> Unit,
) {
  // The tokens provider wraps MaterialTheme so the content lambda sees both; for darkTheme = true
  // it supplies DarkTokens and DarkColors, for false LightTokens and LightColors.
  CompositionLocalProvider(LocalTokens provides tokensFor(darkTheme)) {
    // Typography is the same in both modes; only the colours vary.
    MaterialTheme(
      colorScheme = if (darkTheme) DarkColors else LightColors,
      typography = AppTypography,
      content = content,
    )
  }
}
