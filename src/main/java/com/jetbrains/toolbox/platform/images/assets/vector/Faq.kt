/*
 * Builds a 16×16 icon of two overlapping speech bubbles on the first read of faq, stores it in a
 * private nullable field, and returns that stored instance on later reads. The front bubble is a
 * ring made of two subpaths under the EvenOdd rule. The back bubble is one contour that traces its
 * own outer and inner edges, so it fills as a 1-unit outline and stops where the front bubble
 * covers it.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Stays null until the first read of faq; the getter is its only writer.
 */
private var _faq: ImageVector? = null

public val faq: ImageVector get() {
    if (_faq != null) return _faq!!
    // Viewport and default size are both 16, so one path unit is 1 dp at default size.
    _faq = Builder(
        name = "Faq", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp, viewportWidth = 16.0f, viewportHeight =
        16.0f
    ).apply {
        path(
            fill = SolidColor(Color(0xFF19191C)), fillAlpha = 1.0f, stroke = null, strokeAlpha =
            1.0f, strokeLineWidth = 0.0f, strokeLineCap = Butt, strokeLineJoin = Miter,
            strokeLineMiter = 4.0f, pathFillType = EvenOdd
        ) {
            moveTo(14.1733f, 11.8761f)
            lineTo(12.0f, 10.0f)
            horizontalLineTo(7.0f)
            // Outer corners have radius 2, so the control point sits 2 × 0.5523 ≈ 1.1046 in from
            // the corner end: 7 − 1.1046 = 5.8954.
            curveTo(5.89543f, 10.0f, 5.0f, 9.10457f, 5.0f, 8.0f)
            verticalLineTo(4.0f)
            curveTo(5.0f, 2.89543f, 5.89543f, 2.0f, 7.0f, 2.0f)
            horizontalLineTo(13.0f)
            curveTo(14.1046f, 2.0f, 15.0f, 2.89543f, 15.0f, 4.0f)
            verticalLineTo(11.4977f)
            curveTo(15.0f, 11.9257f, 14.4972f, 12.1558f, 14.1733f, 11.8761f)
            close()
            // The inner contour is inset by 1 and has radius-1 corners, so EvenOdd leaves its area
            // empty and a 1-unit ring remains.
            moveTo(12.0f, 9.0f)
            curveTo(12.2399f, 9.0f, 12.4719f, 9.08626f, 12.6535f, 9.24304f)
            lineTo(14.0f, 10.4055f)
            verticalLineTo(4.0f)
            curveTo(14.0f, 3.44772f, 13.5523f, 3.0f, 13.0f, 3.0f)
            horizontalLineTo(7.0f)
            curveTo(6.44772f, 3.0f, 6.0f, 3.44772f, 6.0f, 4.0f)
            verticalLineTo(8.0f)
            curveTo(6.0f, 8.55228f, 6.44772f, 9.0f, 7.0f, 9.0f)
            horizontalLineTo(12.0f)
            close()
        }
        // NonZero is enough here because the band comes from one contour that runs out along the
        // outer edge and back along the inner one.
        path(
            fill = SolidColor(Color(0xFF19191C)), fillAlpha = 1.0f, stroke = null, strokeAlpha =
            1.0f, strokeLineWidth = 0.0f, strokeLineCap = Butt, strokeLineJoin = Miter,
            strokeLineMiter = 4.0f, pathFillType = NonZero
        ) {
            moveTo(3.0f, 6.0f)
            horizontalLineTo(4.0f)
            verticalLineTo(7.0f)
            horizontalLineTo(3.0f)
            curveTo(2.44772f, 7.0f, 2.0f, 7.44772f, 2.0f, 8.0f)
            verticalLineTo(14.4055f)
            lineTo(3.34653f, 13.243f)
            curveTo(3.52815f, 13.0863f, 3.76007f, 13.0f, 4.0f, 13.0f)
            horizontalLineTo(9.0f)
            curveTo(9.55228f, 13.0f, 10.0f, 12.5523f, 10.0f, 12.0f)
            // The step at x 10 to 11 and the one at the top (x 3 to 4) end the outline, leaving
            // the area under the front bubble undrawn.
            verticalLineTo(11.0f)
            horizontalLineTo(11.0f)
            verticalLineTo(12.0f)
            curveTo(11.0f, 13.1046f, 10.1046f, 14.0f, 9.0f, 14.0f)
            horizontalLineTo(4.0f)
            lineTo(1.82673f, 15.8761f)
            curveTo(1.50275f, 16.1558f, 1.0f, 15.9257f, 1.0f, 15.4977f)
            verticalLineTo(8.0f)
            curveTo(1.0f, 6.89543f, 1.89543f, 6.0f, 3.0f, 6.0f)
            close()
        }
    }.build()

    return _faq!!
}
