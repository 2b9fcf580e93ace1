/*
 * Supplies a 16 by 16 dp outlined shape, cached in a private field on first read. One path holds
 * two closed contours, a large outer one and a smaller inner one, and the EvenOdd fill rule paints
 * only the band between them. The builder must finish both contours before build() runs and the
 * result is stored; after that, every read returns the cached instance.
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
 * Null until favoriteOutlined is first read; after that, every read returns this instance.
 */
private var _favoriteOutlined: ImageVector? = null

val favoriteOutlined: ImageVector
        get() = _favoriteOutlined ?: ImageVector.Builder(
                name = "FavoriteOutlined",
                defaultWidth = 16.dp,
                defaultHeight = 16.dp,
                viewportWidth = 16f,
                viewportHeight = 16f,
        ).apply {
                // EvenOdd is what turns the two contours into an outline. A point inside both
                // contours is crossed twice and stays unpainted, so contour direction does not
                // matter.
                path(
                        fill = SolidColor(Color(0xFF1D273D)),
                        fillAlpha = 0.9f,
                        stroke = null,
                        strokeAlpha = 1f,
                        strokeLineWidth = 0f,
                        strokeLineCap = StrokeCap.Butt,
                        strokeLineJoin = StrokeJoin.Miter,
                        strokeLineMiter = 4f,
                        pathFillType = PathFillType.EvenOdd
                ) {
                        // The outer contour starts at the top tip (8, 2.073) and runs clockwise on
                        // screen. Its points match the filled shape's path to within about 0.001.
                        moveTo(8.0f, 2.073f)
                        curveTo(8.202f, 2.073f, 8.384f, 2.194f, 8.461f, 2.381f)
                        lineTo(9.931f, 5.915f)
                        lineTo(13.746f, 6.22f)
                        curveTo(13.947f, 6.237f, 14.119f, 6.372f, 14.182f, 6.564f)
                        curveTo(14.244f, 6.756f, 14.185f, 6.967f, 14.031f, 7.099f)
                        lineTo(11.125f, 9.588f)
                        lineTo(12.013f, 13.311f)
                        curveTo(12.06f, 13.507f, 11.984f, 13.713f, 11.82f, 13.832f)
                        curveTo(11.657f, 13.95f, 11.438f, 13.959f, 11.266f, 13.854f)
                        lineTo(8.0f, 11.859f)
                        lineTo(4.734f, 13.854f)
                        curveTo(4.561f, 13.959f, 4.343f, 13.95f, 4.179f, 13.832f)
                        curveTo(4.016f, 13.713f, 3.94f, 13.507f, 3.987f, 13.311f)
                        lineTo(4.875f, 9.588f)
                        lineTo(1.968f, 7.099f)
                        curveTo(1.815f, 6.967f, 1.756f, 6.756f, 1.818f, 6.564f)
                        curveTo(1.88f, 6.372f, 2.052f, 6.237f, 2.254f, 6.22f)
                        lineTo(6.068f, 5.915f)
                        lineTo(7.538f, 2.381f)
                        curveTo(7.616f, 2.194f, 7.798f, 2.073f, 8.0f, 2.073f)
                        close()
                        // The inner contour starts at (8, 3.875), about 1.8 units below the outer
                        // tip, and runs the other way. Its edges sit inside the outer ones, and
                        // the gap between the two contours sets how thick the drawn outline looks.
                        moveTo(8.0f, 3.875f)
                        lineTo(6.874f, 6.581f)
                        curveTo(6.802f, 6.754f, 6.64f, 6.872f, 6.453f, 6.887f)
                        lineTo(3.532f, 7.121f)
                        lineTo(5.757f, 9.028f)
                        curveTo(5.9f, 9.15f, 5.962f, 9.341f, 5.918f, 9.523f)
                        lineTo(5.238f, 12.374f)
                        lineTo(7.739f, 10.846f)
                        // The rounded inner bottom vertex. Its control points, 7.899 and 8.1, lie
                        // 0.1 on either side of x = 8, keeping this contour symmetric as well.
                        curveTo(7.899f, 10.748f, 8.1f, 10.748f, 8.26f, 10.846f)
                        lineTo(10.761f, 12.374f)
                        lineTo(10.081f, 9.523f)
                        curveTo(10.038f, 9.341f, 10.1f, 9.15f, 10.242f, 9.028f)
                        lineTo(12.468f, 7.121f)
                        lineTo(9.547f, 6.887f)
                        curveTo(9.36f, 6.872f, 9.197f, 6.754f, 9.125f, 6.581f)
                        lineTo(8.0f, 3.875f)
                        close()
                }
        }.build().also { _favoriteOutlined = it }
