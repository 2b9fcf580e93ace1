/*
 * Builds a 20x20 right-pointing arrow icon as a Compose ImageVector the first time it is read and
 * then returns that same instance. The getter checks the private backing field, runs the builder
 * with one filled path only when the field is null, stores the result, and returns the stored
 * value.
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
 * Built on first access, then the same instance is reused.
 */
public val arrowRight: ImageVector
    get() {
        if (_arrowRight != null) {
            return _arrowRight!!
        }
        // Storing the built vector in the backing field is what lets every later read take the
        // early return instead of rebuilding.
        _arrowRight = ImageVector.Builder(
            name = "ArrowRight",
            defaultWidth = 20.0.dp,
            defaultHeight = 20.0.dp,
            viewportWidth = 20f,
            viewportHeight = 20f
        ).apply {
            // 20x20 viewport: the shaft spans y 8.75 to 10 (1.25 thick) and x 3.12 to 15.365; the
            // head tip is at (17.5, 9.375).
            path(
                fill = SolidColor(Color(0xFFFFFFFF)),
                fillAlpha = 0.93f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // The outline starts at the lower head arm's outer end, runs to the tip, back
                // along the upper arm, then around the shaft and its rounded tail.
                moveTo(11.433f, 14.817f)
                curveTo(11.646f, 15.031f, 11.976f, 15.057f, 12.219f, 14.897f)
                lineTo(12.317f, 14.817f)
                // Both head edges run at 45 degrees: from (12.317, 14.817) to (17.317, 9.817) is 5
                // across and 5 up.
                lineTo(17.317f, 9.817f)
                curveTo(17.434f, 9.7f, 17.5f, 9.54f, 17.5f, 9.375f)
                curveTo(17.5f, 9.209f, 17.434f, 9.049f, 17.317f, 8.932f)
                lineTo(12.317f, 3.932f)
                curveTo(12.073f, 3.688f, 11.677f, 3.688f, 11.433f, 3.932f)
                curveTo(11.189f, 4.176f, 11.189f, 4.573f, 11.433f, 4.817f)
                // The upper arm's inner edge meets the shaft's top edge here: from (11.433, 4.817)
                // it moves 3.932 across and 3.933 down.
                lineTo(15.365f, 8.75f)
                lineTo(3.12f, 8.75f)
                // Rounded tail of radius 0.625, half the 1.25 shaft thickness, centred at (3.12,
                // 9.375).
                curveTo(2.775f, 8.75f, 2.495f, 9.03f, 2.495f, 9.375f)
                curveTo(2.495f, 9.72f, 2.775f, 10f, 3.12f, 10f)
                lineTo(15.365f, 10f)
                // This mirrors the upper arm's inner edge about y 9.375, so the head stays
                // symmetric.
                lineTo(11.433f, 13.932f)
                lineTo(11.352f, 14.031f)
                curveTo(11.193f, 14.273f, 11.219f, 14.604f, 11.433f, 14.817f)
                close()
            }
        }.build()
        return _arrowRight!!
    }

/**
 * Backing cache for ArrowRight; null until the getter first runs.
 */
private var _arrowRight: ImageVector? = null
