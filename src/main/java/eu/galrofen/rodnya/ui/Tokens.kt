package eu.galrofen.rodnya.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Semantic statuses, the call screen, and the privacy veil have no Material
// role, so they come down the CompositionLocal instead.
data class Tokens(
  // success / warning / error status pairs
  val okBg: Color, val okFg: Color,
  val warnBg: Color, val warnFg: Color,
  val badBg: Color, val badFg: Color,
  val danger: Color,
  // call screen
  val callBg: Color, val callTile: Color, val callSub: Color, val callDim: Color,
  val callBad: Color, val callMute: Color, val callMuteOn: Color, val callOff: Color,
  val go: Color,
  // privacy veil
  val dangerCall: Color, val veil: Color, val veilChip: Color,
  val onVeil: Color,
)

/**
 * Must stay declared above DarkTokens: top-level values initialise in file order, and the copy
 * would read an uninitialised LightTokens. veil and veilChip are translucent so content behind
 * them still shows.
 */
private val LightTokens = Tokens(
  okBg = Color(0xFFDBEDE6), okFg = Color(0xFF0B5945),
  warnBg = Color(0xFFF7EBD6), warnFg = Color(0xFF7E5210),
  badBg = Color(0xFFF8E2DE), badFg = Color(0xFF8E3325),
  danger = Color(0xFFB4311F),
  callBg = Color(0xFF0B2A22), callTile = Color(0xFF1E5B49), callSub = Color(0xFF9FD6C6),
  callDim = Color(0xFF6FAE9C), callBad = Color(0xFFFFB4A2), callMute = Color(0xFF2E6E56),
  callMuteOn = Color(0xFF7A5A2A), callOff = Color(0xFF3A4A44), go = Color(0xFF1E9E6A),
  dangerCall = Color(0xFFC4523E), veil = Color(0xF2101715), veilChip = Color(0x22FFFFFF),
  onVeil = Color(0xFFE9F0EC),
)

// The dark variant only changes the status colours; the call and veil colours stay.
private val DarkTokens = LightTokens.copy(
  okBg = Color(0xFF123029), okFg = Color(0xFF8FD9C0),
  warnBg = Color(0xFF33280F), warnFg = Color(0xFFE8C98A),
  badBg = Color(0xFF33201C), badFg = Color(0xFFF0A091),
  danger = Color(0xFFC4523E),
)

/**
 * Outside RodnyaTheme this falls back to the light set. Being static, a new value recomposes the
 * whole subtree, which suits a value that only changes with dark mode.
 */
val LocalTokens = staticCompositionLocalOf { LightTokens }

/**
 * The only mapping from the dark flag to a token set.
 */
fun tokensFor(dark: Boolean): Tokens = if (dark) DarkTokens else LightTokens
