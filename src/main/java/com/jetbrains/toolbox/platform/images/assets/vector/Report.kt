/*
 * Builds a 16×16 flag-on-a-pole icon on the first read of report and caches it in a private
 * nullable field that later reads return directly.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

private var _report: ImageVector? = null

public val report: ImageVector get() {
    // Once the icon is built, the same instance is returned and the Builder does not run again.
    if (_report != null) return _report!!
    _report = Builder(
        name = "Report", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp, viewportWidth = 16.0f,
        viewportHeight =
        16.0f
    ).apply {
        // Flag shape; the second subpath is cut out by the EvenOdd fill
        path(
            fill = SolidColor(Color(0xFF19191C)), fillAlpha = 1.0f, stroke = null, strokeAlpha =
            1.0f, strokeLineWidth = 0.0f, strokeLineCap = Butt, strokeLineJoin = Miter,
            strokeLineMiter = 4.0f, pathFillType = EvenOdd
        ) {
            // Outer outline
            moveTo(8.0f, 1.0f)
            // The flag's top and bottom edges slant 1 down per 2 across, as from (8, 1) to (10,
            // 2).
            lineTo(10.0f, 2.0f)
            horizontalLineTo(12.0f)
            curveTo(12.5520f, 2.0f, 13.0f, 2.4480f, 13.0f, 3.0f)
            verticalLineTo(9.0f)
            curveTo(13.0f, 9.5520f, 12.5520f, 10.0f, 12.0f, 10.0f)
            horizontalLineTo(10.0f)
            lineTo(8.0f, 9.0f)
            horizontalLineTo(4.0f)
            // The pole spans y 1 to 15 between x 3 and 4, and the cutout starts at x 4, so the
            // pole stays solid.
            verticalLineTo(15.0f)
            horizontalLineTo(3.0f)
            verticalLineTo(1.0f)
            horizontalLineTo(8.0f)
            close()

            // Inner cutout
            moveTo(4.0f, 2.0f)
            verticalLineTo(8.0f)
            // The inner slants keep the outer 1:2 slope, shifted 0.236 in x, so the vertical gap
            // is 1.118. Divided by √1.25 ≈ 1.118, this makes the band exactly 1 unit thick.
            horizontalLineTo(8.236f)
            lineTo(10.236f, 9.0f)
            horizontalLineTo(12.0f)
            verticalLineTo(3.0f)
            horizontalLineTo(9.764f)
            lineTo(7.764f, 2.0f)
            horizontalLineTo(4.0f)
            close()
        }
    }.build()

    return _report!!
}
