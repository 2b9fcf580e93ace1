/*
 * Builds a 16 by 16 vector icon from two stroked outlines and exposes it through the read-only
 * `settings` property: a small circle centred near (8, 8) inside a hexagon with rounded corners
 * and vertical sides. The private backing field caches the result. The builder therefore runs only
 * on the first read, and each later read returns the same ImageVector instance.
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
 * Null until the first read of `settings`. After that it holds the built icon, and nothing here
 * resets it.
 */
private var _settings: ImageVector? = null

val settings: ImageVector
  get() {
    // Cache check: once the icon is built, the stored instance is returned without rebuilding.
    if (_settings != null) {
      return _settings!!
    }
    // The viewport and the default size are both 16, so one path unit maps to one dp and every
    // coordinate below stays within 0..16.
    _settings = ImageVector.Builder(
      name = "Settings",
      defaultWidth = 16.dp,
      defaultHeight = 16.dp,
      viewportWidth = 16f,
      viewportHeight = 16f,
    ).apply {
      // Both subpaths share this one stroke. Its width of 1 is in viewport units, so at the
      // default size the outline is 1 dp wide.
      path(
        fill = SolidColor(Color(0x00000000)),
        stroke = SolidColor(Color(0xFFD6D7D8)),
        strokeLineWidth = 1f,
        strokeLineCap = StrokeCap.Butt,
        strokeLineJoin = StrokeJoin.Miter,
        strokeLineMiter = 4f,
        pathFillType = PathFillType.NonZero,
      ) {
        // First subpath: eight cubic curves trace a closed circle of radius about 2.17 around (8,
        // 8), spanning roughly x 5.83 to 10.17.
        moveTo(8.0059f, 10.1701f)
        horizontalLineTo(8.0059f)
        curveTo(7.5773f, 10.1703f, 7.1583f, 10.0434f, 6.8019f, 9.8054f)
        curveTo(6.4455f, 9.5674f, 6.1677f, 9.2291f, 6.0036f, 8.8332f)
        curveTo(5.8394f, 8.4373f, 5.7964f, 8.0016f, 5.8799f, 7.5813f)
        curveTo(5.9634f, 7.1609f, 6.1697f, 6.7748f, 6.4727f, 6.4717f)
        curveTo(6.7757f, 6.1686f, 7.1617f, 5.9622f, 7.582f, 5.8785f)
        curveTo(8.0023f, 5.7948f, 8.438f, 5.8377f, 8.834f, 6.0016f)
        curveTo(9.2299f, 6.1656f, 9.5684f, 6.4433f, 9.8065f, 6.7996f)
        curveTo(10.0446f, 7.1559f, 10.1717f, 7.5748f, 10.1717f, 8.0034f)
        verticalLineTo(8.0034f)
        curveTo(10.1718f, 8.5779f, 9.9436f, 9.1289f, 9.5375f, 9.5353f)
        curveTo(9.1313f, 9.9416f, 8.5804f, 10.1699f, 8.0059f, 10.1701f)
        close()
        // Second subpath: a hexagon with its top and bottom points near y 1.79 and 14.21 and
        // vertical sides at x 2.1665 and 13.8332. Each curveTo rounds a corner, and each lineTo or
        // verticalLineTo is a straight edge between corners.
        moveTo(9.2253f, 2.1157f)
        curveTo(8.4642f, 1.6877f, 7.535f, 1.6877f, 6.774f, 2.1158f)
        lineTo(3.4408f, 3.9908f)
        curveTo(2.6536f, 4.4336f, 2.1665f, 5.2665f, 2.1665f, 6.1697f)
        verticalLineTo(9.8303f)
        curveTo(2.1665f, 10.7335f, 2.6536f, 11.5664f, 3.4408f, 12.0092f)
        lineTo(6.774f, 13.8842f)
        curveTo(7.535f, 14.3123f, 8.4642f, 14.3123f, 9.2253f, 13.8843f)
        lineTo(12.5588f, 12.0092f)
        curveTo(13.346f, 11.5665f, 13.8332f, 10.7335f, 13.8332f, 9.8303f)
        verticalLineTo(6.1697f)
        curveTo(13.8332f, 5.2665f, 13.346f, 4.4335f, 12.5588f, 3.9908f)
        lineTo(9.2253f, 2.1157f)
        close()
      }
    }.build()

    // Non-null here because the assignment above has just run.
    return _settings!!
  }
