package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageType

/**
 * An image's encoded content and format. A mask image is drawn in the current content colour
 * rather than in its own colours.
 */
class ImageData(val bytes: ByteArray, val type: ImageType, val withMask: Boolean = false) {
  override fun equals(other: Any?): Boolean =
    this === other || (other is ImageData && type == other.type && withMask == other.withMask && bytes.contentEquals(other.bytes))

  override fun hashCode(): Int = (bytes.contentHashCode() * 31 + type.hashCode()) * 31 + withMask.hashCode()
}
