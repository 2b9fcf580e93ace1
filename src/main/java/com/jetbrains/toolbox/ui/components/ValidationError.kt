/*
 * Draws a red validation icon (a stroked circle and two stroked line paths on a Canvas) inside
 * TooltipArea with the message, inside FastFadeInOut driven by visible, centred in a Box. The line
 * paths come from a local list of (length, angle in degrees) pairs, which path() turns into lineTo
 * points measured from the origin. The same list is drawn twice, with different start points and
 * translations.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@Composable
fun ValidationError(
  visible: Boolean,
  message: String,
  modifier: Modifier = Modifier,
  iconSize: Dp = 2.unit,
  boxSize: Dp = Dp.Unspecified,
) = Box(modifier.size(boxSize), contentAlignment = Alignment.Center) {
  FastFadeInOut(visible) {
    TooltipArea(
      message,
      textStyle = MaterialTheme.typography.body1.copy(color = CrystalPalette.Statuses.redText.current)
    ) {
      val red = CrystalPalette.Statuses.red.current
      Canvas(Modifier.size(iconSize)) {
        // With no radius given, drawCircle uses half the smaller side and centres the circle, so
        // the 4px stroke outlines the whole canvas.
        drawCircle(red, style = Stroke(4f))

        val halfSize = size.minDimension / 2

        // This only pairs a length with an angle in degrees; nothing is rotated until path()
        // converts the pair.
        fun Float.rotate(angle: Float) = this to angle

        fun List<Pair<Float, Float>>.path(start: Float) = Path().apply {
          moveTo(start, start)
          var lines = this@path
          while (lines.isNotEmpty()) {
            val (l, angle) = lines.first()
            // lineTo takes plain x and y, so the length and the angle, converted to radians,
            // are turned into x and y.
            val rad = Math.toRadians(angle.toDouble())
            // Each point is absolute: with halfSize 10, the list yields (0,0), (10,0), (5,5),
            // (10,0) and about (0,-10).
            lineTo(l * cos(rad).toFloat(), l * sin(rad).toFloat())
            lines = lines.drop(1)
          }
        }

        val points = listOf(
          0f.rotate(90f),
          halfSize.rotate(0f),
          sqrt(halfSize * halfSize / 2).rotate(45f),
          halfSize.rotate(0f),
          halfSize.rotate(270f)
        )

        translate(halfSize / 2, halfSize / 2) {
          drawPath(points.path(halfSize / 2), red, style = Stroke(1f))
        }

        // With halfSize 10, this copy starts at (-5,-5) and is shifted by (5,-5), so it begins at
        // canvas point (0,-10), while the first copy begins at the centre (10,10).
        translate(halfSize / 2, -halfSize / 2) {
          drawPath(points.path(-halfSize / 2), red, style = Stroke(1f))
        }
      }
    }
  }
}
