/*
 * Paints an SVG given as raw bytes into Compose by rasterising it on every draw. The document is
 * parsed once at construction, intrinsicSize reports its own dimensions, and onDraw renders into a
 * fresh ARGB image sized to the draw area.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.github.weisj.jsvg.SVGDocument
import com.github.weisj.jsvg.attributes.ViewBox
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream

class JSvgPainter(
  byteArray: ByteArray,
) : Painter() {
  private val svgDoc: SVGDocument

  init {
    // A null load result is turned into a NullPointerException by the forced non-null assertion.
    svgDoc = ByteArrayInputStream(byteArray).use { svgStream ->
      svgLoader.load(svgStream)
    }!!
  }

  override val intrinsicSize: Size
    get() = svgDoc.size().let { Size(it.width, it.height) }

  override fun DrawScope.onDraw() {
    // Fractional sizes are truncated, so a width of 24.7 gives 24 pixels.
    val image = BufferedImage(size.width.toInt(), size.height.toInt(), BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    svgDoc.render(null, g, ViewBox(0f, 0f, size.width, size.height))
    g.dispose()
    drawImage(image.toComposeImageBitmap())
  }
}
