package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageResource

/** Image data at hand, as a resource: the same image for both themes. */
data class ImageDataResource(private val imageData: ImageData) : ImageResource {
  override fun readImageData(isDark: Boolean): ImageData = imageData
}
