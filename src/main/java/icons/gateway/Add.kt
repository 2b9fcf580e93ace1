/*
 * Builds a 16 by 16 plus-sign icon as a Compose ImageVector and exposes it as an extension
 * property on Gateway. The getter builds the vector on first read, stores it in a file-private
 * cache and returns that stored instance from then on. Two filled paths in one gray draw a
 * vertical and a horizontal bar that cross at the center.
 */
package icons.gateway

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import icons.Gateway

/**
 * Null until Gateway.Add is first read, and nothing in this file resets it.
 */
private var cachedAdd: ImageVector? = null

val Gateway.Add: ImageVector
  get() {
    if (cachedAdd != null) return cachedAdd!!
    cachedAdd = ImageVector.Builder(
      name = "Add",
      defaultWidth = 16f.dp,
      defaultHeight = 16f.dp,
      viewportWidth = 16f,
      viewportHeight = 16f
    ).path(
      fill = SolidColor(Color(0xFFD9D9D9)),
      fillAlpha = 1f,
      pathFillType = PathFillType.NonZero
    ) {
      // Vertical bar spanning x 7.5 to 8.5 and y 2 to 14, with half-unit arcs rounding both ends.
      moveTo(8f, 2f)
      lineTo(8f, 2f)
      arcTo(0.5f, 0.5f, 0f, false, true, 8.5f, 2.5f)
      lineTo(8.5f, 13.5f)
      arcTo(0.5f, 0.5f, 0f, false, true, 8f, 14f)
      lineTo(8f, 14f)
      arcTo(0.5f, 0.5f, 0f, false, true, 7.5f, 13.5f)
      lineTo(7.5f, 2.5f)
      arcTo(0.5f, 0.5f, 0f, false, true, 8f, 2f)
      close()
    }.path(
      fill = SolidColor(Color(0xFFD9D9D9)),
      fillAlpha = 1f,
      pathFillType = PathFillType.NonZero
    ) {
      // Horizontal bar with the same shape turned: y 7.5 to 8.5 and x 2 to 14.
      moveTo(14f, 8f)
      lineTo(14f, 8f)
      arcTo(0.5f, 0.5f, 0f, false, true, 13.5f, 8.5f)
      lineTo(2.5f, 8.5f)
      arcTo(0.5f, 0.5f, 0f, false, true, 2f, 8f)
      lineTo(2f, 8f)
      arcTo(0.5f, 0.5f, 0f, false, true, 2.5f, 7.5f)
      lineTo(13.5f, 7.5f)
      arcTo(0.5f, 0.5f, 0f, false, true, 14f, 8f)
      close()
    }.build()
    return cachedAdd!!
  }
