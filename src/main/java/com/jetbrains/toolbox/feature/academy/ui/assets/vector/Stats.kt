/*
 * Builds the `stats` icon on first read and stores it in `_stats`, using the same
 * cache-on-first-read pattern. It draws three vertical bars one unit wide at x 3–4, 7–8 and 11–12.
 * All three bars end at y = 14, and their tops are at y 2, 6 and 10, giving heights of 12, 8 and 4
 * units in decreasing steps.
 */
package com.jetbrains.toolbox.feature.academy.ui.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val stats: ImageVector
    get() {
        if (_stats != null) {
            return _stats!!
        }
        _stats = ImageVector.Builder(
            name = "Stats",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            // fillAlpha 0.6 scales the opaque fill colour, so the bars render at 60% opacity.
            path(
                fill = SolidColor(Color(0xFF1D273D)),
                fillAlpha = 0.6f,
                stroke = null,
                strokeLineWidth = 0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4f,
                pathFillType = PathFillType.NonZero
            ) {
                // Control points 0.276 from each end approximate quarter circles of radius 0.5
                // (0.5 × 0.552), so every bar has fully rounded top and bottom ends.
                moveTo(3.5f, 2f)
                curveTo(3.776f, 2f, 4f, 2.224f, 4f, 2.5f)
                verticalLineTo(13.5f)
                curveTo(4f, 13.776f, 3.776f, 14f, 3.5f, 14f)
                curveTo(3.224f, 14f, 3f, 13.776f, 3f, 13.5f)
                verticalLineTo(2.5f)
                curveTo(3f, 2.224f, 3.224f, 2f, 3.5f, 2f)
                close()
                moveTo(7.5f, 6f)
                curveTo(7.776f, 6f, 8f, 6.224f, 8f, 6.5f)
                verticalLineTo(13.5f)
                curveTo(8f, 13.776f, 7.776f, 14f, 7.5f, 14f)
                curveTo(7.224f, 14f, 7f, 13.776f, 7f, 13.5f)
                verticalLineTo(6.5f)
                curveTo(7f, 6.224f, 7.224f, 6f, 7.5f, 6f)
                close()
                moveTo(11.5f, 10f)
                curveTo(11.776f, 10f, 12f, 10.224f, 12f, 10.5f)
                verticalLineTo(13.5f)
                curveTo(12f, 13.776f, 11.776f, 14f, 11.5f, 14f)
                curveTo(11.224f, 14f, 11f, 13.776f, 11f, 13.5f)
                verticalLineTo(10.5f)
                curveTo(11f, 10.224f, 11.224f, 10f, 11.5f, 10f)
                close()
            }
        }.build()
        return _stats!!
    }

/**
 * Cache for `stats`; it is null until the first read and is never reset.
 */
private var _stats: ImageVector? = null
