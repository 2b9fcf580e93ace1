/*
 * Builds a 16 by 16 icon as an ImageVector on Gateway, using the same build-once cache as
 * Gateway.Add. Three paths are stroked at width 1 in one gray and left unfilled. They draw a
 * rounded frame, a right-pointing chevron and a short horizontal line.
 */
package icons.gateway

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import icons.Gateway

/**
 * Holds the built icon after the first read, so later reads skip the builder.
 */
private var cachedSsh: ImageVector? = null

val Gateway.Ssh: ImageVector
  get() {
    if (cachedSsh != null) return cachedSsh!!
    // Every path fills with a fully transparent color, so only the strokes show.
    cachedSsh = ImageVector.Builder(
      name = "Ssh",
      defaultWidth = 16f.dp,
      defaultHeight = 16f.dp,
      viewportWidth = 16f,
      viewportHeight = 16f
    ).path(
      fill = SolidColor(Color(0x00000000)),
      stroke = SolidColor(Color(0xFFD6D7D8)),
      strokeLineWidth = 1f,
      strokeLineCap = StrokeCap.Butt,
      strokeLineJoin = StrokeJoin.Miter,
      strokeLineMiter = 4f,
      pathFillType = PathFillType.NonZero
    ) {
      // Rounded rectangle from (1.5, 2.5) to (14.5, 13.5) with corner radius 1.5. A width-1 stroke
      // centered on these edges covers x 1 to 15 and y 2 to 14.
      moveTo(3f, 2.5f)
      lineTo(13f, 2.5f)
      arcTo(1.5f, 1.5f, 0f, false, true, 14.5f, 4f)
      lineTo(14.5f, 12f)
      arcTo(1.5f, 1.5f, 0f, false, true, 13f, 13.5f)
      lineTo(3f, 13.5f)
      arcTo(1.5f, 1.5f, 0f, false, true, 1.5f, 12f)
      lineTo(1.5f, 4f)
      arcTo(1.5f, 1.5f, 0f, false, true, 3f, 2.5f)
      close()
    }.path(
      fill = SolidColor(Color(0x00000000)),
      stroke = SolidColor(Color(0xFFD6D7D8)),
      strokeLineWidth = 1f,
      strokeLineCap = StrokeCap.Round,
      strokeLineJoin = StrokeJoin.Miter,
      strokeLineMiter = 4f,
      pathFillType = PathFillType.NonZero
    ) {
      // Open chevron with its apex at (6.46, 7.5) and arms reaching about 1.98 units back on both
      // axes. Round caps soften the two free ends.
      moveTo(4.4799f, 9.4799f)
      lineTo(6.4598f, 7.5f)
      lineTo(4.4799f, 5.5201f)
    }.path(
      fill = SolidColor(Color(0x00000000)),
      stroke = SolidColor(Color(0xFFD6D7D8)),
      strokeLineWidth = 1f,
      strokeLineCap = StrokeCap.Round,
      strokeLineJoin = StrokeJoin.Miter,
      strokeLineMiter = 4f,
      pathFillType = PathFillType.NonZero
    ) {
      moveTo(7.5f, 10.5f)
      lineTo(10.5f, 10.5f)
    }.build()
    return cachedSsh!!
  }
