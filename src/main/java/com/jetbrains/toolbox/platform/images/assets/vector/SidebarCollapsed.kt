/*
 * Builds a 16 by 16 filled icon of a rounded frame split into a narrow left pane and a wider right
 * pane, and exposes it through the read-only `sidebarCollapsed` property. A private nullable field
 * caches the built ImageVector, so the builder runs only on the first read.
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
 * Null until the first read. Afterwards it holds the single built instance.
 */
private var _sidebarCollapsed: ImageVector? = null

val sidebarCollapsed: ImageVector
  get() {
    if (_sidebarCollapsed != null) {
      return _sidebarCollapsed!!
    }
    _sidebarCollapsed = ImageVector.Builder(
      name = "SidebarCollapsed",
      defaultWidth = 16.dp,
      defaultHeight = 16.dp,
      viewportWidth = 16f,
      viewportHeight = 16f,
    ).apply {
      // With stroke = null only the fill is drawn, at 0.83 alpha. The pane holes come from winding
      // direction, not from a separate shape.
      path(
        fill = SolidColor(Color(0xFFFFFFFF)),
        fillAlpha = 0.83f,
        stroke = null,
        strokeLineCap = StrokeCap.Butt,
        strokeLineJoin = StrokeJoin.Miter,
        pathFillType = PathFillType.NonZero,
      ) {
        // The outer subpath runs clockwise on screen (right along the top, then down the right
        // side) around the rectangle from (1, 2) to (15, 14), with corner radius 2.
        moveTo(13.0f, 2.0f)
        curveTo(14.105f, 2.0f, 15.0f, 2.895f, 15.0f, 4.0f)
        verticalLineTo(12.0f)
        lineTo(14.989f, 12.204f)
        curveTo(14.894f, 13.146f, 14.146f, 13.894f, 13.204f, 13.989f)
        lineTo(13.0f, 14.0f)
        horizontalLineTo(3.0f)
        lineTo(2.796f, 13.989f)
        curveTo(1.854f, 13.894f, 1.106f, 13.146f, 1.011f, 12.204f)
        lineTo(1.0f, 12.0f)
        verticalLineTo(4.0f)
        curveTo(1.0f, 2.895f, 1.895f, 2.0f, 3.0f, 2.0f)
        horizontalLineTo(13.0f)
        close()
        // Left pane, x 2 to 6 and y 3 to 13, traced counterclockwise. Under NonZero the windings
        // cancel (1 + -1 = 0), so this area stays unfilled. Reversing its direction would fill it
        // back in.
        moveTo(3.0f, 3.0f)
        curveTo(2.482f, 3.0f, 2.056f, 3.393f, 2.005f, 3.897f)
        lineTo(2.0f, 4.0f)
        verticalLineTo(12.0f)
        curveTo(2.0f, 12.552f, 2.448f, 13.0f, 3.0f, 13.0f)
        horizontalLineTo(6.0f)
        verticalLineTo(3.0f)
        horizontalLineTo(3.0f)
        close()
        // The right pane, x 7 to 14, is also counterclockwise and cut out. The filled strip
        // between x 6 and 7 remains as a 1-unit divider, and the 1-unit margins form the frame.
        moveTo(7.0f, 13.0f)
        horizontalLineTo(13.0f)
        curveTo(13.552f, 13.0f, 14.0f, 12.552f, 14.0f, 12.0f)
        verticalLineTo(4.0f)
        curveTo(14.0f, 3.448f, 13.552f, 3.0f, 13.0f, 3.0f)
        horizontalLineTo(7.0f)
        verticalLineTo(13.0f)
        close()
      }
    }.build()

    // Non-null because the builder result was stored just above.
    return _sidebarCollapsed!!
  }
