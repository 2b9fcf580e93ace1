/*
 * Defines a 20 by 20 icon as a Compose ImageVector filled with a diagonal green-to-purple
 * gradient, built on first read and cached in a private variable for later reads. One path holds
 * four subpaths: two outlines with a slanted edge, and a small bar inside each. Each bar winds
 * opposite to its outline, so the NonZero rule cuts it out as a hole.
 */
package com.jetbrains.toolbox.ui.icons.gateway

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import icons.Gateway

public val Gateway.Cwm: ImageVector
    get() {
        if (_cwm != null) {
            return _cwm!!
        }
        _cwm = Builder(name = "Cwm", defaultWidth = 20.0.dp, defaultHeight = 20.0.dp,
                viewportWidth = 20.0f, viewportHeight = 20.0f).apply {
            // Before stop 0.0554 the gradient shows the first colour. The gradient line runs from
            // near the top-left to the lower right.
            path(fill = Brush.linearGradient(0.0553885f to Color(0xFF3BEA62), 1.0f to Color(0xFF6B57FF),
                    start = Offset(2.14933f, 1.22287f), end = Offset(15.438f, 16.0797f)),
                    stroke = null, strokeLineWidth = 0.0f, strokeLineCap = Butt, strokeLineJoin =
                            Miter, strokeLineMiter = 4.0f, pathFillType = NonZero) {
                // This outline runs (2,2) → (2,14) → (8.1333,14) → (11.1333,2). The extra vertical
                // stops lie on the same straight edge and leave the shape unchanged.
                moveTo(2.0f, 2.0f)
                verticalLineTo(6.5f)
                verticalLineTo(11.9667f)
                verticalLineTo(14.0f)
                horizontalLineTo(8.1333f)
                lineTo(11.1333f, 2.0f)
                horizontalLineTo(2.0f)
                close()
                moveTo(6.9667f, 12.0f)
                horizontalLineTo(4.0f)
                verticalLineTo(10.0f)
                horizontalLineTo(7.4333f)
                lineTo(6.9667f, 12.0f)
                close()
                // This outline is the first one turned 180 degrees about (10,10); for example,
                // (2,14) maps to (18,6).
                moveTo(11.8667f, 6.0f)
                lineTo(8.8667f, 18.0f)
                horizontalLineTo(18.0f)
                verticalLineTo(13.5f)
                verticalLineTo(8.0333f)
                verticalLineTo(6.0f)
                horizontalLineTo(11.8667f)
                close()
                moveTo(16.0f, 16.0f)
                horizontalLineTo(11.4333f)
                lineTo(11.9f, 14.0f)
                horizontalLineTo(16.0f)
                verticalLineTo(16.0f)
                close()
            }
        }
        .build()
        return _cwm!!
    }

/**
 * Null until the first read of the getter builds the vector.
 */
private var _cwm: ImageVector? = null
