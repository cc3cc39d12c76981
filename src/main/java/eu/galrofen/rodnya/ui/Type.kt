/*
 * Fixed font sizes in sp, ascending from xs to glyph.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.ui.unit.sp

// Shared type scale.
object Type {
  val xs = 13.sp
  val s = 15.sp
  val m = 16.sp
  val body = 17.sp
  val l = 20.sp
  val xl = 22.sp
  val xxl = 28.sp
  val glyph = 52.sp
}
