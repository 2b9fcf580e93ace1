/*
 * Defines a 16 by 16 icon as a Compose ImageVector that is built on first read and then cached.
 * The rocket getter checks the private nullable _rocket. Only when it is null does it run
 * ImageVector.Builder with three filled paths, store the result and return it, so later reads get
 * the same instance. The three paths share one fill colour, 0.6 alpha and the NonZero rule, so the
 * icon renders in a single tone. Callers just read the property and need no setup call first.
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

val rocket: ImageVector
    get() {
        // _rocket is a mutable top-level var, so Kotlin cannot smart-cast it after the null check,
        // and the !! on the next line is needed to return a non-null type.
        if (_rocket != null) {
            return _rocket!!
        }
        // The viewport matches the default size, 16 units against 16 dp, so at default size one
        // path unit maps to one dp.
        _rocket = ImageVector.Builder(
            name = "rocket",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0F,
            viewportHeight = 16.0F
        ).apply {
            // No stroke brush is passed, so only the fill is drawn and the stroke settings have no
            // visible effect. The 0.6 fillAlpha is applied on top of the colour's own alpha.
            path(
                fill = SolidColor(Color(0xFF1D273D)),
                fillAlpha = 0.6F,
                strokeLineWidth = 0.0F,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0F,
                pathFillType = PathFillType.NonZero
            ) {
                moveTo(9.863F, 5.201F)
                // Each curveTo takes two control points and then an end point. Here the curve runs
                // from the start (9.863, 5.201) through controls (9.863, 5.719) and (10.283,
                // 6.138) to (10.8, 6.138). The next three curves continue until the path returns
                // to the start, and close ends the subpath.
                curveTo(9.863F, 5.719F, 10.283F, 6.138F, 10.8F, 6.138F)
                curveTo(11.318F, 6.138F, 11.737F, 5.719F, 11.737F, 5.201F)
                curveTo(11.737F, 4.684F, 11.318F, 4.264F, 10.8F, 4.264F)
                curveTo(10.283F, 4.264F, 9.863F, 4.684F, 9.863F, 5.201F)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF1D273D)),
                fillAlpha = 0.6F,
                strokeLineWidth = 0.0F,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0F,
                pathFillType = PathFillType.NonZero
            ) {
                // This path holds two subpaths. The first, closed at the close call after the
                // curves, is the outer boundary.
                moveTo(11.939F, 8.592F)
                lineTo(10.678F, 9.849F)
                lineTo(10.684F, 11.16F)
                curveTo(10.685F, 11.464F, 10.565F, 11.755F, 10.35F, 11.97F)
                lineTo(8.579F, 13.741F)
                curveTo(8.11F, 14.209F, 7.311F, 13.994F, 7.141F, 13.354F)
                lineTo(6.541F, 11.091F)
                lineTo(4.914F, 9.467F)
                lineTo(2.637F, 8.857F)
                curveTo(1.998F, 8.686F, 1.785F, 7.888F, 2.252F, 7.42F)
                lineTo(4.024F, 5.649F)
                curveTo(4.239F, 5.434F, 4.531F, 5.314F, 4.835F, 5.315F)
                lineTo(6.145F, 5.321F)
                lineTo(7.402F, 4.06F)
                curveTo(8.057F, 3.403F, 8.834F, 2.884F, 9.691F, 2.53F)
                curveTo(10.547F, 2.177F, 11.465F, 1.997F, 12.391F, 2.0F)
                curveTo(13.27F, 2.001F, 14.0F, 2.714F, 13.999F, 3.606F)
                curveTo(14.002F, 4.531F, 13.822F, 5.448F, 13.469F, 6.304F)
                curveTo(13.115F, 7.16F, 12.595F, 7.938F, 11.939F, 8.592F)
                close()
                // The second subpath starts here inside the first. Under NonZero, it leaves an
                // unfilled region only if it winds opposite to the outer subpath; with the same
                // winding, the area stays filled.
                moveTo(12.39F, 3.0F)
                lineTo(12.387F, 3.0F)
                curveTo(11.593F, 2.997F, 10.806F, 3.152F, 10.073F, 3.454F)
                curveTo(9.338F, 3.758F, 8.671F, 4.203F, 8.111F, 4.766F)
                lineTo(6.853F, 6.027F)
                curveTo(6.665F, 6.216F, 6.408F, 6.322F, 6.141F, 6.321F)
                lineTo(4.83F, 6.315F)
                curveTo(4.793F, 6.315F, 4.757F, 6.33F, 4.731F, 6.356F)
                lineTo(3.132F, 7.955F)
                lineTo(5.173F, 8.501F)
                curveTo(5.342F, 8.547F, 5.496F, 8.636F, 5.62F, 8.76F)
                lineTo(7.248F, 10.383F)
                curveTo(7.373F, 10.508F, 7.463F, 10.664F, 7.508F, 10.835F)
                lineTo(8.045F, 12.861F)
                lineTo(9.643F, 11.263F)
                curveTo(9.669F, 11.237F, 9.684F, 11.201F, 9.684F, 11.164F)
                lineTo(9.678F, 9.854F)
                curveTo(9.677F, 9.586F, 9.783F, 9.33F, 9.972F, 9.141F)
                lineTo(11.233F, 7.884F)
                curveTo(11.796F, 7.323F, 12.241F, 6.657F, 12.545F, 5.922F)
                curveTo(12.847F, 5.189F, 13.002F, 4.403F, 12.999F, 3.609F)
                lineTo(12.999F, 3.604F)
                curveTo(13.0F, 3.275F, 12.727F, 3.0F, 12.39F, 3.0F)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF1D273D)),
                fillAlpha = 0.6F,
                strokeLineWidth = 0.0F,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0F,
                pathFillType = PathFillType.NonZero
            ) {
                // The third path is a separate closed shape of straight and curved segments,
                // filled with the same settings as the other two.
                moveTo(4.875F, 12.786F)
                lineTo(2.087F, 13.916F)
                lineTo(3.204F, 11.162F)
                curveTo(3.296F, 10.924F, 3.457F, 10.719F, 3.666F, 10.573F)
                curveTo(3.876F, 10.426F, 4.123F, 10.345F, 4.379F, 10.34F)
                curveTo(4.545F, 10.336F, 4.711F, 10.366F, 4.866F, 10.427F)
                curveTo(5.021F, 10.488F, 5.163F, 10.579F, 5.282F, 10.695F)
                curveTo(5.402F, 10.811F, 5.497F, 10.95F, 5.563F, 11.103F)
                curveTo(5.628F, 11.257F, 5.663F, 11.422F, 5.664F, 11.588F)
                curveTo(5.666F, 11.844F, 5.591F, 12.094F, 5.451F, 12.307F)
                curveTo(5.311F, 12.52F, 5.11F, 12.686F, 4.875F, 12.786F)
                close()
            }
        }.build()
        // This read follows the assignment from build(), so it returns the newly stored vector.
        // The !! is needed for the same smart-cast reason as in the early return.
        return _rocket!!
    }

/**
 * The backing cache for the rocket getter. It stays null until the first read and is never cleared
 * afterwards.
 */
private var _rocket: ImageVector? = null
