/*
 * Holds image bytes with their type, is serialized by ImageDataSerializer, and compares equal by
 * array contents and type rather than array identity.
 */
package com.jetbrains.toolbox.tools.image

import kotlinx.serialization.Serializable

@Serializable(ImageDataSerializer::class)
class ImageData(val content: ByteArray, val type: ImageType) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as ImageData
    if (type != other.type) return false
    if (!content.contentEquals(other.content)) return false
    return true
  }

  /**
   * Computed once on first use as 31 times the content hash plus the type hash.
   */
  private val hashCode: Int by lazy {
    31 * content.contentHashCode() + type.hashCode()
  }

  override fun hashCode(): Int {
    return hashCode
  }
}
