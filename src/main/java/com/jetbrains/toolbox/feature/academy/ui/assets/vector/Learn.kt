/*
 * Builds a 16×16 dp gray vector icon on the first read of `learn` and stores it in the private
 * `_learn` field, so later reads return that same instance. The icon has two filled shapes. The
 * first is a U-shaped band one unit thick across the lower half. The second is a diamond outline
 * drawn as four one-unit-thick strokes with rounded corners, plus a short post with a rounded foot
 * hanging from its right corner.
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

/**
 * The first read builds and stores the vector, and each later read takes the early return with the
 * stored instance.
 */
val learn: ImageVector
    get() {
        if (_learn != null) {
            return _learn!!
        }
        // The viewport size equals the default size in dp, so one path unit maps to one dp at
        // default size.
        _learn = ImageVector.Builder(
            name = "Learn",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            // Band: its outer edge runs from (3.5, 7.778) down to (3.5, 11.75), turns to the
            // bottom apex near (8, 14.2) and rises to (12.5, 7.778). Its inner edge steps in to x
            // = 4.5 and x = 11.5 with an apex at (8, 13.191), which makes the band one unit wide.
            path(
                fill = SolidColor(Color(0xFF6C707E)),
                stroke = null,
                strokeLineWidth = 0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4f,
                pathFillType = PathFillType.EvenOdd
            ) {
                moveTo(3.5f, 7.778f)
                verticalLineTo(11.75f)
                curveTo(3.5f, 11.939f, 3.607f, 12.113f, 3.776f, 12.197f)
                lineTo(7.776f, 14.197f)
                curveTo(7.917f, 14.268f, 8.083f, 14.268f, 8.224f, 14.197f)
                lineTo(12.224f, 12.197f)
                curveTo(12.393f, 12.113f, 12.5f, 11.939f, 12.5f, 11.75f)
                verticalLineTo(7.778f)
                lineTo(11.5f, 8.333f)
                verticalLineTo(11.441f)
                lineTo(8f, 13.191f)
                lineTo(4.5f, 11.441f)
                verticalLineTo(8.333f)
                lineTo(3.5f, 7.778f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF6C707E)),
                stroke = null,
                strokeLineWidth = 0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4f,
                pathFillType = PathFillType.NonZero
            ) {
                // These four small closed pieces sit at the diamond's corners (8, 2.5), (15,
                // 6.389), (8, 10.278) and (1, 6.389), and their curves round off the joints where
                // two edge strokes meet.
                moveTo(8f, 2.5f)
                lineTo(8.243f, 2.063f)
                curveTo(8.092f, 1.979f, 7.908f, 1.979f, 7.757f, 2.063f)
                lineTo(8f, 2.5f)
                close()
                moveTo(15f, 6.389f)
                horizontalLineTo(15.5f)
                curveTo(15.5f, 6.207f, 15.402f, 6.04f, 15.243f, 5.952f)
                lineTo(15f, 6.389f)
                close()
                moveTo(8f, 10.278f)
                lineTo(7.757f, 10.715f)
                curveTo(7.908f, 10.799f, 8.092f, 10.799f, 8.243f, 10.715f)
                lineTo(8f, 10.278f)
                close()
                moveTo(1f, 6.389f)
                lineTo(0.757f, 5.952f)
                curveTo(0.598f, 6.04f, 0.5f, 6.207f, 0.5f, 6.389f)
                curveTo(0.5f, 6.57f, 0.598f, 6.738f, 0.757f, 6.826f)
                lineTo(1f, 6.389f)
                close()
                // This is the rounded foot of the post: two curves trace a half circle of radius
                // 0.5 centred on (15, 10.278), down to (15, 10.778).
                moveTo(14.5f, 10.278f)
                curveTo(14.5f, 10.554f, 14.724f, 10.778f, 15f, 10.778f)
                curveTo(15.276f, 10.778f, 15.5f, 10.554f, 15.5f, 10.278f)
                horizontalLineTo(14.5f)
                close()
                // Each of the next four quadrilaterals is one edge of the diamond. For example,
                // the first runs from the top corner at (8, 2.5) to the right corner at (15,
                // 6.389) and is offset by about ±0.24 in x and ±0.44 in y, which gives roughly one
                // unit of thickness.
                moveTo(7.757f, 2.937f)
                lineTo(14.757f, 6.826f)
                lineTo(15.243f, 5.952f)
                lineTo(8.243f, 2.063f)
                lineTo(7.757f, 2.937f)
                close()
                moveTo(14.757f, 5.952f)
                lineTo(7.757f, 9.841f)
                lineTo(8.243f, 10.715f)
                lineTo(15.243f, 6.826f)
                lineTo(14.757f, 5.952f)
                close()
                moveTo(8.243f, 9.841f)
                lineTo(1.243f, 5.952f)
                lineTo(0.757f, 6.826f)
                lineTo(7.757f, 10.715f)
                lineTo(8.243f, 9.841f)
                close()
                moveTo(1.243f, 6.826f)
                lineTo(8.243f, 2.937f)
                lineTo(7.757f, 2.063f)
                lineTo(0.757f, 5.952f)
                lineTo(1.243f, 6.826f)
                close()
                // The post is a 1 × 3.889 rectangle spanning x 14.5–15.5 and y 6.389–10.278,
                // joining the right corner to the rounded foot.
                moveTo(14.5f, 6.389f)
                verticalLineTo(10.278f)
                horizontalLineTo(15.5f)
                verticalLineTo(6.389f)
                horizontalLineTo(14.5f)
                close()
            }
        }.build()
        return _learn!!
    }

/**
 * Cache for `learn`; it is null until the first read and is never cleared afterwards.
 */
private var _learn: ImageVector? = null
