/*
 * Builds the SSH icon as a 16 by 16 dp vector whose viewport units map one to one onto dp, and
 * caches it in a file-level variable so the builder runs only on the first read of Icon.Ssh. It
 * draws two stroke-only shapes in the same light grey: a rounded box and a thin bar below it.
 */
package org.jetbrains.crystal.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.icons.Icon

/**
 * Null until the first read of Icon.Ssh, then holds the built vector.
 */
private var _ssh: ImageVector? = null

val Icon.Ssh: ImageVector
    get() {
        if (_ssh != null) {
            return _ssh!!
        }
        _ssh = ImageVector.Builder(
            name = "Ssh",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f,
        ).apply {
            // This path draws a rounded box from x 2.5 to 13.5 and y 4.5 to 11.5 with corner
            // radius 1.5. Fill is null, so only the 1-unit outline is drawn. Edges on half units
            // make that stroke cover whole units; for example, the top edge at 4.5 paints from 4.0
            // to 5.0.
            path(
                fill = null,
                fillAlpha = 1.0f,
                stroke = SolidColor(Color(0xFFD6D7D8)),
                strokeAlpha = 1.0f,
                strokeLineWidth = 1.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.EvenOdd,
            ) {
                moveTo(4.0f, 4.5f)
                lineTo(12.0f, 4.5f)
                arcTo(1.5f, 1.5f, 0.0f, false, true, 13.5f, 6.0f)
                lineTo(13.5f, 10.0f)
                arcTo(1.5f, 1.5f, 0.0f, false, true, 12.0f, 11.5f)
                lineTo(4.0f, 11.5f)
                arcTo(1.5f, 1.5f, 0.0f, false, true, 2.5f, 10.0f)
                lineTo(2.5f, 6.0f)
                arcTo(1.5f, 1.5f, 0.0f, false, true, 4.0f, 4.5f)
                close()
            }
            // This path draws a thin bar from x 4 to 12 and y 12.5 to 13.5 with 0.25 corners,
            // outlined at half the box's stroke width with round caps and joins.
            path(
                fill = null,
                fillAlpha = 1.0f,
                stroke = SolidColor(Color(0xFFD6D7D8)),
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.5f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.EvenOdd,
            ) {
                moveTo(4.25f, 13.5f)
                lineTo(11.75f, 13.5f)
                arcTo(0.25f, 0.25f, 0.0f, false, true, 12.0f, 13.25f)
                lineTo(12.0f, 12.75f)
                arcTo(0.25f, 0.25f, 0.0f, false, true, 11.75f, 12.5f)
                lineTo(4.25f, 12.5f)
                arcTo(0.25f, 0.25f, 0.0f, false, true, 4.0f, 12.75f)
                lineTo(4.0f, 13.25f)
                arcTo(0.25f, 0.25f, 0.0f, false, true, 4.25f, 13.5f)
                close()
            }
        }
            .build()
        return _ssh!!
    }
