/*
 * Builds a 16×16 house outline on the first read of homeFolder and caches it in a private nullable
 * field for later reads. The shape is one closed contour drawn as a 1-unit stroke with round caps
 * and joins, so its look comes from the stroke settings rather than from a fill rule.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

private var _homeFolder: ImageVector? = null

public val homeFolder: ImageVector
    get() {
        // Every read after the first returns the same ImageVector instance.
        if (_homeFolder != null) {
            return _homeFolder!!
        }
        _homeFolder = Builder(
            name = "HomeFolder", defaultWidth = 16.0.dp, defaultHeight = 16.0.dp, viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFF19191C)),
                strokeLineWidth = 1.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ) {
                // Starts at the left of the roof peak; the short curve rounds the apex between x
                // 7.668 and 8.332.
                moveTo(7.668f, 2.632f)
                curveTo(7.857f, 2.464f, 8.143f, 2.464f, 8.332f, 2.632f)
                lineTo(13.332f, 7.075f)
                curveTo(13.439f, 7.170f, 13.500f, 7.306f, 13.500f, 7.449f)
                verticalLineTo(13.000f)
                curveTo(13.500f, 13.276f, 13.276f, 13.500f, 13.000f, 13.500f)
                horizontalLineTo(10.000f)
                curveTo(9.724f, 13.500f, 9.500f, 13.276f, 9.500f, 13.000f)
                verticalLineTo(11.000f)
                // Two curves of radius 1.5 form the arched top of the door opening, centred at x 8
                // between the walls at x 6.5 and 9.5. The control offset 0.828 is 1.5 × 0.552.
                curveTo(9.500f, 10.172f, 8.828f, 9.500f, 8.000f, 9.500f)
                curveTo(7.172f, 9.500f, 6.500f, 10.172f, 6.500f, 11.000f)
                verticalLineTo(13.000f)
                curveTo(6.500f, 13.276f, 6.276f, 13.500f, 6.000f, 13.500f)
                horizontalLineTo(3.000f)
                curveTo(2.724f, 13.500f, 2.500f, 13.276f, 2.500f, 13.000f)
                verticalLineTo(7.449f)
                curveTo(2.500f, 7.306f, 2.561f, 7.170f, 2.668f, 7.075f)
                lineTo(7.668f, 2.632f)
                close()

            }
        }.build()

        return _homeFolder!!
    }
