/*
 * Draws an SVG document in Compose by rasterizing it into a bitmap at the current draw size. The
 * bitmap is then drawn with the alpha and color filter that Compose hands to the painter. onDraw
 * asks drawOrGetCachedBitmap for a bitmap, which reuses the last one while the size is unchanged.
 * On a size change it renders afresh through drawToImageBitmap and drawSVGToBufferedImage. When no
 * bitmap results, a transparent rect is drawn instead.
 */
package com.jetbrains.toolbox.platform.ui.images.impl

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.github.weisj.jsvg.SVGDocument
import com.github.weisj.jsvg.attributes.ViewBox
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import org.tinylog.kotlin.Logger

/**
 *
 * Helper class for rendering Svg images in compose.
 *
 */
internal class JSvgPainter(
  private val svgDocument: SVGDocument,
) : Painter() {
  /**
   * The SVG document's own size becomes the intrinsic size that Compose uses when it lays out the
   * painter.
   */
  override val intrinsicSize: Size = svgDocument.size().run { Size(width, height) }

  private var alpha: Float = 1.0f

  private var colorFilter: ColorFilter? = null

  /**
   * These two fields form a one-entry cache keyed by draw size. Starting at Size.Unspecified makes
   * the first draw with a real size render.
   */
  private var previousDrawSize: Size = Size.Unspecified
  private var cachedImageBitmap: ImageBitmap? = null

  /**
   * Returning true tells Compose that this painter applies alpha itself, which onDraw does by
   * passing the stored value to drawImage.
   */
  override fun applyAlpha(alpha: Float): Boolean {
    this.alpha = alpha
    return true
  }

  override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
    this.colorFilter = colorFilter
    return true
  }

  override fun DrawScope.onDraw() {
    drawOrGetCachedBitmap(size)?.let { bitmap ->
      drawImage(
        bitmap,
        alpha = alpha,
        colorFilter = colorFilter
      )
    } ?: run {
      drawRect(Color.Transparent)
    }
  }

  private fun drawOrGetCachedBitmap(previousDrawSize: Size): ImageBitmap? {
    if (this.previousDrawSize == previousDrawSize) {
      return cachedImageBitmap
    }

    // A null result, from a zero size or a failed render, is stored for that size too. The render
    // is therefore not retried until the size changes.
    cachedImageBitmap = null
    return drawToImageBitmap(previousDrawSize).also {
      this.previousDrawSize = previousDrawSize
      cachedImageBitmap = it
    }
  }


  private fun drawToImageBitmap(size: Size): ImageBitmap? {
    val image = drawSVGToBufferedImage(size)
    val imageBitmap = image?.toComposeImageBitmap()
    imageBitmap?.prepareToDraw()
    return imageBitmap
  }

  /**
   * Width and height are truncated to Int, so a size of 0.6 by 10 gets width 0 and returns null
   * without creating an image.
   */
  private fun drawSVGToBufferedImage(size: Size): BufferedImage? {
    // width and height are read straight from the packed bits
    if (Float.fromBits((size.packedValue shr 32).toInt()).toInt() <= 0 ||
      Float.fromBits((size.packedValue and 0xffffffffL).toInt()).toInt() <= 0) return null
    val image = BufferedImage(
      Float.fromBits((size.packedValue shr 32).toInt()).toInt(),
      Float.fromBits((size.packedValue and 0xffffffffL).toInt()).toInt(),
      BufferedImage.TYPE_INT_ARGB
    )
    val g = image.createGraphics()
    g.setRenderingHint(
      RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_ON
    )
    // Any render error is logged and swallowed, and the graphics context is disposed on every
    // path. The image is returned only when rendering succeeds.
    try {
      svgDocument.render(
        null, g,
        ViewBox(
          0f, 0f,
          Float.fromBits((size.packedValue shr 32).toInt()),
          Float.fromBits((size.packedValue and 0xffffffffL).toInt())
        )
      )
      return image
    } catch (t: Throwable) {
      Logger.error(t, "Failed to render SVG image, falling back to placeholder")
    } finally {
      g.dispose()
    }
    return null
  }
}
