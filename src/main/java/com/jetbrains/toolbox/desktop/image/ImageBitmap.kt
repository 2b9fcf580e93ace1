package com.jetbrains.toolbox.desktop.image

import java.awt.Image
import java.awt.image.BufferedImage

/**
 * Redraws any AWT image into a TYPE_INT_ARGB buffer of the same size.
 */
internal fun Image.toImageBitmap(): ImageBitmap {
  val width = getWidth(null)
  val height = getHeight(null)
  // Sizes are -1 while the image is still loading, and BufferedImage then throws.
  val argbImage = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
  val graphics = argbImage.createGraphics()
  graphics.drawImage(this, 0, 0, null)
  graphics.dispose()
  return ImageBitmap(argbImage)
}

internal fun ImageBitmap.toAwtImage(): Image? {
  val value = this.value
  return if (value is Image) value else null
}

/**
 * An image as the clipboard carries it, held as the platform's own image object.
 */
class ImageBitmap(val value: Any)
