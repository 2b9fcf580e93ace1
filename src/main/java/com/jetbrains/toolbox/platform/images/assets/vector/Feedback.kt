/*
 * Supplies a 24 by 24 dp vector image, cached in a private field on the first read of feedback,
 * like the other icons here. One path holds four closed contours: an outer rounded shape with a
 * tail at the lower left, and three circles along y = 11. Each circle lies inside the outer shape,
 * so under EvenOdd fill each one is left unpainted as a hole.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Null until the first read of feedback; the getter sets it once build() returns.
 */
private var _feedback: ImageVector? = null

val feedback: ImageVector
        get() = _feedback ?: ImageVector.Builder(
                name = "Feedback",
                defaultWidth = 24.dp,
                defaultHeight = 24.dp,
                viewportWidth = 24f,
                viewportHeight = 24f,
        ).apply {
                // A fully opaque fill, unlike the 0.9 alpha used by the 16 dp icons.
                path(
                        fill = SolidColor(Color(0xFF19191C)),
                        fillAlpha = 1f,
                        stroke = null,
                        strokeAlpha = 1f,
                        strokeLineWidth = 0f,
                        strokeLineCap = StrokeCap.Butt,
                        strokeLineJoin = StrokeJoin.Miter,
                        strokeLineMiter = 4f,
                        pathFillType = PathFillType.EvenOdd
                ) {
                        // The right end is two 45-degree arcs of radius 5 around (17, 11); for
                        // example, 20.5356 is 17 + 5 × cos 45°.
                        moveTo(20.5356f, 14.5356f)
                        curveTo(21.4732f, 13.5979f, 22.0f, 12.3261f, 22.0f, 11.0f)
                        curveTo(22.0f, 9.6739f, 21.4732f, 8.4021f, 20.5356f, 7.4644f)
                        curveTo(19.5979f, 6.5268f, 18.3261f, 6.0f, 17.0f, 6.0f)
                        horizontalLineTo(7.0f)
                        // The left end is quarter circles of radius 5 around (7, 11). The control
                        // offset of 2.7614 (7 − 4.2386) is 5 × 0.5523, the usual cubic
                        // approximation of a circular arc.
                        curveTo(4.2386f, 6.0f, 2.0f, 8.2386f, 2.0f, 11.0f)
                        curveTo(2.0f, 13.7614f, 4.2386f, 16.0f, 7.0f, 16.0f)
                        // The tail goes straight down from (7, 16) to (7, 20), then diagonally
                        // back up to (11, 16) before the bottom edge continues to x = 17.
                        verticalLineTo(20.0f)
                        lineTo(11.0f, 16.0f)
                        horizontalLineTo(17.0f)
                        curveTo(18.3261f, 16.0f, 19.5979f, 15.4732f, 20.5356f, 14.5356f)
                        close()
                        // Three circles of radius 1.5, centred at x = 17, 12 and 7. Each is drawn
                        // as four quarter curves with a control offset of 0.8284, which is 1.5 ×
                        // 0.5523.
                        moveTo(15.5f, 11.0f)
                        curveTo(15.5f, 10.1716f, 16.1716f, 9.5f, 17.0f, 9.5f)
                        curveTo(17.8284f, 9.5f, 18.5f, 10.1716f, 18.5f, 11.0f)
                        curveTo(18.5f, 11.8284f, 17.8284f, 12.5f, 17.0f, 12.5f)
                        curveTo(16.1716f, 12.5f, 15.5f, 11.8284f, 15.5f, 11.0f)
                        close()
                        moveTo(12.0f, 9.5f)
                        curveTo(12.8284f, 9.5f, 13.5f, 10.1716f, 13.5f, 11.0f)
                        curveTo(13.5f, 11.8284f, 12.8284f, 12.5f, 12.0f, 12.5f)
                        curveTo(11.1716f, 12.5f, 10.5f, 11.8284f, 10.5f, 11.0f)
                        curveTo(10.5f, 10.1716f, 11.1716f, 9.5f, 12.0f, 9.5f)
                        close()
                        moveTo(5.5f, 11.0f)
                        curveTo(5.5f, 10.1716f, 6.1716f, 9.5f, 7.0f, 9.5f)
                        curveTo(7.8284f, 9.5f, 8.5f, 10.1716f, 8.5f, 11.0f)
                        curveTo(8.5f, 11.8284f, 7.8284f, 12.5f, 7.0f, 12.5f)
                        curveTo(6.1716f, 12.5f, 5.5f, 11.8284f, 5.5f, 11.0f)
                        close()
                }
        }.build().also { _feedback = it }
