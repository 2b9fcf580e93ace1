/*
 * Builds a 16 by 16 dp vector icon of two person outlines, one in front and one partly behind to
 * the right, and caches it. The getter builds the image on its first read and stores it in the
 * private nullable field at the bottom of the file. Later reads return that stored instance. All
 * four paths use the same solid fill and no stroke.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val userGroup: ImageVector
    get() {
        // A non-null field means the image was built already, so it is returned as is and the
        // paths are not rebuilt.
        if (_userGroup != null) {
            return _userGroup!!
        }
        // The viewport is the same size as the default size, so one path unit maps to one dp and
        // the coordinates below read directly as dp.
        _userGroup = Builder(name = "UserGroup", defaultWidth = 16.0.dp, defaultHeight =
                16.0.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            // The two contours are circles centred at (6, 4.5) with radii 2.5 and 1.5. EvenOdd
            // fills only the 1-unit band between them, giving a ring. Each quarter arc puts its
            // control points 1.381 from the ends, which is 2.5 × 0.5523, a common cubic
            // approximation of a circle; the inner circle uses 0.828, which is 1.5 × 0.5523.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f, pathFillType =
                    EvenOdd) {
                moveTo(8.5f, 4.5f)
                curveTo(8.5f, 5.881f, 7.381f, 7.0f, 6.0f, 7.0f)
                curveTo(4.619f, 7.0f, 3.5f, 5.881f, 3.5f, 4.5f)
                curveTo(3.5f, 3.119f, 4.619f, 2.0f, 6.0f, 2.0f)
                curveTo(7.381f, 2.0f, 8.5f, 3.119f, 8.5f, 4.5f)
                close()
                moveTo(7.5f, 4.5f)
                curveTo(7.5f, 5.328f, 6.828f, 6.0f, 6.0f, 6.0f)
                curveTo(5.172f, 6.0f, 4.5f, 5.328f, 4.5f, 4.5f)
                curveTo(4.5f, 3.672f, 5.172f, 3.0f, 6.0f, 3.0f)
                curveTo(6.828f, 3.0f, 7.5f, 3.672f, 7.5f, 4.5f)
                close()
            }
            // The outer contour spans y 8 to 13 and the inner contour spans y 9 to 12. EvenOdd
            // hollows the inside, leaving a shoulder outline about one unit thick.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f, pathFillType =
                    EvenOdd) {
                moveTo(1.901f, 13.0f)
                horizontalLineTo(10.099f)
                curveTo(10.661f, 13.0f, 11.104f, 12.536f, 10.979f, 11.988f)
                curveTo(10.645f, 10.527f, 9.553f, 8.0f, 5.997f, 8.0f)
                curveTo(2.439f, 8.0f, 1.352f, 10.528f, 1.021f, 11.989f)
                curveTo(0.897f, 12.537f, 1.339f, 13.0f, 1.901f, 13.0f)
                close()
                moveTo(9.951f, 12.0f)
                horizontalLineTo(2.049f)
                curveTo(2.209f, 11.401f, 2.503f, 10.696f, 3.032f, 10.128f)
                curveTo(3.594f, 9.523f, 4.487f, 9.0f, 5.997f, 9.0f)
                curveTo(7.507f, 9.0f, 8.4f, 9.523f, 8.964f, 10.128f)
                curveTo(9.494f, 10.696f, 9.79f, 11.401f, 9.951f, 12.0f)
                close()
            }
            // A single contour traces a crescent around (10, 4.5) with outer radius 2.5 and inner
            // radius 1.5. It leaves the left side open near x 8.75 to 9.25, where it meets the
            // front head, so the two shapes do not overlap.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f, pathFillType =
                    NonZero) {
                moveTo(10.0f, 7.0f)
                curveTo(9.544f, 7.0f, 9.118f, 6.878f, 8.75f, 6.665f)
                curveTo(8.956f, 6.404f, 9.125f, 6.113f, 9.251f, 5.8f)
                curveTo(9.471f, 5.927f, 9.727f, 6.0f, 10.0f, 6.0f)
                curveTo(10.828f, 6.0f, 11.5f, 5.328f, 11.5f, 4.5f)
                curveTo(11.5f, 3.672f, 10.828f, 3.0f, 10.0f, 3.0f)
                curveTo(9.727f, 3.0f, 9.471f, 3.073f, 9.251f, 3.2f)
                curveTo(9.125f, 2.887f, 8.956f, 2.596f, 8.75f, 2.335f)
                curveTo(9.118f, 2.122f, 9.544f, 2.0f, 10.0f, 2.0f)
                curveTo(11.381f, 2.0f, 12.5f, 3.119f, 12.5f, 4.5f)
                curveTo(12.5f, 5.881f, 11.381f, 7.0f, 10.0f, 7.0f)
                close()
            }
            // The contour is the rear figure's shoulders, with edges near x 9.56 to 12 that go
            // around the front figure's body outline instead of crossing it.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f, pathFillType =
                    NonZero) {
                moveTo(13.951f, 12.0f)
                horizontalLineTo(11.993f)
                curveTo(12.032f, 12.373f, 11.957f, 12.712f, 11.802f, 13.0f)
                horizontalLineTo(14.099f)
                curveTo(14.661f, 13.0f, 15.104f, 12.536f, 14.979f, 11.988f)
                curveTo(14.645f, 10.527f, 13.553f, 8.0f, 9.997f, 8.0f)
                curveTo(9.846f, 8.0f, 9.7f, 8.005f, 9.559f, 8.013f)
                curveTo(9.884f, 8.238f, 10.173f, 8.491f, 10.427f, 8.764f)
                curveTo(10.511f, 8.854f, 10.59f, 8.945f, 10.666f, 9.037f)
                curveTo(11.78f, 9.167f, 12.489f, 9.618f, 12.964f, 10.128f)
                curveTo(13.494f, 10.696f, 13.79f, 11.401f, 13.951f, 12.0f)
                close()
            }
        }.build()
        // The field was assigned just above, so it is non-null here.
        return _userGroup!!
    }

/**
 * Holds the built image, and stays null until the getter first runs.
 */
private var _userGroup: ImageVector? = null
