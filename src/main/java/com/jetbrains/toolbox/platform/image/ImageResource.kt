package com.jetbrains.toolbox.platform.image

import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.resource.ResourceReader

/** An image that is read when it is drawn, for the light or the dark theme. */
interface ImageResource {
  fun readImageData(isDark: Boolean): ImageData?
}

/**
 * The image at [path] in this reader's resources; its format follows the file extension unless
 * [type] is given. The same file serves both themes.
 */
fun ResourceReader.image(path: String, type: ImageType = imageTypeOf(path)): ImageResource {
  val reader = this
  return object : ImageResource {
    override fun readImageData(isDark: Boolean): ImageData? = reader.get(path)?.let { ImageData(it, type) }
    override fun toString(): String = "ImageResource($path)"
  }
}

private fun imageTypeOf(path: String): ImageType =
  if (path.endsWith(".png", ignoreCase = true)) ImageType.PNG else ImageType.SVG
