/*
 * Defines the 16 by 16 dp plus icon as a Compose ImageVector. The icon is built on the first read
 * of add and stored in _add, so later reads return that same instance. The builder draws one
 * closed path made of two crossing bars with rounded ends, filled with opaque white at 0.93 alpha.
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

public val add: ImageVector
    get() {
        if (_add != null) {
            return _add!!
        }
        // The 16 by 16 viewport equals the 16 dp default size, so one path unit maps to one dp.
        _add = ImageVector.Builder(
                name = "Add",
                defaultWidth = 16.0.dp,
                defaultHeight = 16.0.dp,
                viewportWidth = 16f,
                viewportHeight = 16f
        ).apply {
            path(
            fill = SolidColor(Color(0xFFFFFFFF)),
            fillAlpha = 0.93f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 0.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 4.0f,
            pathFillType = PathFillType.EvenOdd
            ) {
                // The outline traces a vertical bar over x 7 to 8 and a horizontal bar over y 7 to
                // 8, each running from 1 to 14. Control points sit 0.2761 from each corner, which
                // is about 0.5523 times the 0.5 radius, so each curve approximates the quarter
                // circle that rounds a bar end.
                moveTo(7.5f, 1f)
                curveTo(7.2239f, 1f, 7f, 1.2239f, 7f, 1.5f)
                verticalLineTo(7f)
                horizontalLineTo(1.5f)
                curveTo(1.2239f, 7f, 1f, 7.2239f, 1f, 7.5f)
                curveTo(1f, 7.7761f, 1.2239f, 8f, 1.5f, 8f)
                horizontalLineTo(7f)
                verticalLineTo(13.5f)
                curveTo(7f, 13.7761f, 7.2239f, 14f, 7.5f, 14f)
                curveTo(7.7761f, 14f, 8f, 13.7761f, 8f, 13.5f)
                verticalLineTo(8f)
                horizontalLineTo(13.5f)
                curveTo(13.7761f, 8f, 14f, 7.7761f, 14f, 7.5f)
                curveTo(14f, 7.2239f, 13.7761f, 7f, 13.5f, 7f)
                horizontalLineTo(8f)
                verticalLineTo(1.5f)
                curveTo(8f, 1.2239f, 7.7761f, 1f, 7.5f, 1f)
                close()
            }
        }.build()
        return _add!!
    }

private var _add: ImageVector? = null
