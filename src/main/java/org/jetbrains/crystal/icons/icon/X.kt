/*
 * Defines the X icon as a 24 by 24 vector, built on the first read of Icon.X and cached in a
 * private variable so later reads return the same ImageVector. The shape is one filled path made
 * of two closed outlines.
 */
package org.jetbrains.crystal.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.icons.Icon

private var _x: ImageVector? = null

public val Icon.X: ImageVector
    get() {
        if (_x != null) {
            return _x!!
        }

        // The viewport and default size are both 24, so one path unit equals 1dp at default size.
        _x = ImageVector.Builder(
            name = "X",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            path(fill = SolidColor(Color(0xFF19191C))) {
                moveTo(17.0909f, 4f)
                horizontalLineTo(19.8052f)
                lineTo(13.8753f, 10.7774f)
                lineTo(20.8513f, 20f)
                horizontalLineTo(15.3892f)
                lineTo(11.111f, 14.4066f)
                lineTo(6.2158f, 20f)
                horizontalLineTo(3.4999f)
                lineTo(9.8425f, 12.7508f)
                lineTo(3.1504f, 4f)
                horizontalLineTo(8.7512f)
                lineTo(12.6183f, 9.1126f)
                lineTo(17.0909f, 4f)
                close()
                // This second outline runs in the opposite direction to the first, so under the
                // default non-zero fill rule it is left unfilled, cutting a diagonal strip out of
                // the outer shape.
                moveTo(16.1383f, 18.3754f)
                horizontalLineTo(17.6423f)
                lineTo(7.934f, 5.5393f)
                horizontalLineTo(6.32f)
                lineTo(16.1383f, 18.3754f)
                close()
            }
        }.build()

        return _x!!
    }
