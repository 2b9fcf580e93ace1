/*
 * Supplies a 16 by 16 dp vector image made from one filled path, through a top-level property that
 * caches it. The getter returns the stored vector when there is one. Otherwise it runs
 * ImageVector.Builder, adds the path, builds, and stores the result in the private field, so later
 * reads reuse that same instance.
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
 * Holds the built vector after the first read of favorite and is null until then; only the getter
 * writes it.
 */
private var _favorite: ImageVector? = null

val favorite: ImageVector
        get() = _favorite ?: ImageVector.Builder(
                name = "Favorite",
                defaultWidth = 16.dp,
                defaultHeight = 16.dp,
                viewportWidth = 16f,
                viewportHeight = 16f,
        ).apply {
                // One closed contour with no stroke, so EvenOdd and NonZero fill the same area. A
                // fill alpha of 0.9 lets 10 percent of what is underneath show through.
                path(
                        fill = SolidColor(Color(0xFF1D273D)),
                        fillAlpha = 0.9f,
                        stroke = null,
                        strokeAlpha = 1f,
                        strokeLineWidth = 0f,
                        strokeLineCap = StrokeCap.Butt,
                        strokeLineJoin = StrokeJoin.Miter,
                        strokeLineMiter = 4f,
                        pathFillType = PathFillType.EvenOdd
                ) {
                        // The viewport of 16 matches the 16 dp default size, so one path unit is
                        // one dp. Points mirror about x = 8: for example, 8.462 and 7.539 sit
                        // about 0.46 on either side. Each pair of curveTo calls rounds one tip
                        // between straight edges.
                        moveTo(8.462f, 2.381f)
                        curveTo(8.384f, 2.195f, 8.202f, 2.073f, 8.0f, 2.073f)
                        curveTo(7.798f, 2.073f, 7.616f, 2.195f, 7.539f, 2.381f)
                        lineTo(6.069f, 5.915f)
                        lineTo(2.254f, 6.221f)
                        curveTo(2.053f, 6.237f, 1.881f, 6.373f, 1.818f, 6.565f)
                        curveTo(1.756f, 6.757f, 1.815f, 6.967f, 1.969f, 7.099f)
                        lineTo(4.875f, 9.589f)
                        lineTo(3.987f, 13.311f)
                        curveTo(3.94f, 13.508f, 4.016f, 13.713f, 4.18f, 13.832f)
                        curveTo(4.343f, 13.951f, 4.562f, 13.959f, 4.734f, 13.854f)
                        // The inner vertex on the axis x = 8, between the two lower tips; the path
                        // then mirrors the left half back up to the start.
                        lineTo(8.0f, 11.859f)
                        lineTo(11.266f, 13.854f)
                        curveTo(11.439f, 13.959f, 11.658f, 13.951f, 11.821f, 13.832f)
                        curveTo(11.984f, 13.713f, 12.06f, 13.508f, 12.013f, 13.311f)
                        lineTo(11.125f, 9.589f)
                        lineTo(14.032f, 7.099f)
                        curveTo(14.185f, 6.967f, 14.245f, 6.757f, 14.182f, 6.565f)
                        curveTo(14.12f, 6.373f, 13.948f, 6.237f, 13.747f, 6.221f)
                        lineTo(9.932f, 5.915f)
                        lineTo(8.462f, 2.381f)
                        close()
                }
        }.build().also { _favorite = it }
