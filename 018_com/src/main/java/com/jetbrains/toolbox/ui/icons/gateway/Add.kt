/*
 * Defines a 16 by 16 plus-sign icon as a Compose ImageVector. It is built lazily on the first read
 * of the getter and cached in a private file-level variable, which later reads return without
 * rebuilding.
 */
package com.jetbrains.toolbox.ui.icons.gateway

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import icons.Gateway

public val Gateway.Add: ImageVector
    get() {
        if (_add != null) {
            return _add!!
        }
        // The viewport matches the default size, so one path unit is one dp at the default size.
        _add = Builder(name = "Add", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp,
                viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            // The fill is white at 0.93 alpha. The path is a single contour that never crosses
            // itself, so the EvenOdd rule cuts no holes.
            path(fill = SolidColor(Color(0xFFFFFFFF)), fillAlpha = 0.93f, stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = EvenOdd) {
                // Each bar is one unit thick (x 7 to 8, y 7 to 8) and spans 1 to 14, so the cross
                // is centred at (7.5, 7.5). Ends are half-round caps of radius 0.5, and 0.2239 =
                // 0.5 − 0.5 × 0.5523, the usual cubic quarter-circle constant.
                moveTo(7.5f, 1.0f)
                curveTo(7.2239f, 1.0f, 7.0f, 1.2239f, 7.0f, 1.5f)
                verticalLineTo(7.0f)
                horizontalLineTo(1.5f)
                curveTo(1.2239f, 7.0f, 1.0f, 7.2239f, 1.0f, 7.5f)
                curveTo(1.0f, 7.7761f, 1.2239f, 8.0f, 1.5f, 8.0f)
                horizontalLineTo(7.0f)
                verticalLineTo(13.5f)
                curveTo(7.0f, 13.7761f, 7.2239f, 14.0f, 7.5f, 14.0f)
                curveTo(7.7761f, 14.0f, 8.0f, 13.7761f, 8.0f, 13.5f)
                verticalLineTo(8.0f)
                horizontalLineTo(13.5f)
                curveTo(13.7761f, 8.0f, 14.0f, 7.7761f, 14.0f, 7.5f)
                curveTo(14.0f, 7.2239f, 13.7761f, 7.0f, 13.5f, 7.0f)
                horizontalLineTo(8.0f)
                verticalLineTo(1.5f)
                curveTo(8.0f, 1.2239f, 7.7761f, 1.0f, 7.5f, 1.0f)
                close()
            }
        }
        .build()
        return _add!!
    }

/**
 * Null until the first read of the getter builds the vector.
 */
private var _add: ImageVector? = null
