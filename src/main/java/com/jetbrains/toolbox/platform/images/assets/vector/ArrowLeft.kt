/*
 * Defines the 16 by 16 dp left-arrow icon as a Compose ImageVector. The icon is built on the first
 * read of arrowLeft and cached in _arrowLeft, so later reads reuse that instance. Its single
 * closed path, filled black at 0.83 alpha, forms a chevron head with its tip at x 2 and a shaft
 * along y 7 to 8.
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

public val arrowLeft: ImageVector
    get() {
        // A non-null field means an earlier read already built the vector, so the builder does not
        // run again.
        if (_arrowLeft != null) {
            return _arrowLeft!!
        }
        _arrowLeft = ImageVector.Builder(
                name = "Arrow-left",
                defaultWidth = 16.0.dp,
                defaultHeight = 16.0.dp,
                viewportWidth = 16f,
                viewportHeight = 16f
        ).apply {
            path(
                    fill = SolidColor(Color(0xFF000000)),
                    fillAlpha = 0.83f,
                    stroke = null,
                    strokeAlpha = 1.0f,
                    strokeLineWidth = 0.0f,
                    strokeLineCap = StrokeCap.Butt,
                    strokeLineJoin = StrokeJoin.Miter,
                    strokeLineMiter = 4.0f,
                    pathFillType = PathFillType.NonZero
            ) {
                // The path starts at the upper arm of the head and goes diagonally down to the
                // rounded tip near (2, 7.5). It then reaches the lower arm at (6.854, 11.854) and
                // returns to (3.707, 8), where the shaft begins.
                moveTo(6.854f, 3.146f)
                curveTo(6.658f, 2.951f, 6.342f, 2.951f, 6.146f, 3.146f)
                lineTo(2.146f, 7.146f)
                curveTo(2.053f, 7.24f, 2f, 7.367f, 2f, 7.5f)
                curveTo(2f, 7.633f, 2.053f, 7.76f, 2.146f, 7.853f)
                lineTo(6.146f, 11.854f)
                curveTo(6.342f, 12.049f, 6.658f, 12.049f, 6.854f, 11.854f)
                curveTo(7.049f, 11.658f, 7.049f, 11.342f, 6.854f, 11.146f)
                lineTo(3.707f, 8f)
                // The shaft runs right to x 13.504, is rounded by a half circle reaching x 14.004,
                // and comes back along y 7 to close the head.
                lineTo(13.504f, 8f)
                curveTo(13.78f, 8f, 14.004f, 7.776f, 14.004f, 7.5f)
                curveTo(14.004f, 7.224f, 13.78f, 7f, 13.504f, 7f)
                lineTo(3.707f, 7f)
                lineTo(6.854f, 3.853f)
                curveTo(7.049f, 3.658f, 7.049f, 3.342f, 6.854f, 3.146f)
                close()
            }
        }.build()
        // Returns the field assigned just above, so the first read and every later read return the
        // same object.
        return _arrowLeft!!
    }

private var _arrowLeft: ImageVector? = null
