/*
 * Defines what the image cache holds per id: either a loaded image or a marker for one that failed
 * to load, plus the serializer for the cache file, which covers only loaded images.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageDataSerializer
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer

import kotlinx.serialization.Serializable

import okio.Path

sealed interface CacheValue {
  /**
   * Not serializable, so failed loads are kept in memory only.
   */
  object NoImage : CacheValue

  @Serializable
  class CachedImage(
    @Serializable(with = ImageDataSerializer::class)
    val imageData: ImageData,
    @Serializable(with = OkioPathSerializer::class)
    val sourcePath: Path?,
  ) : CacheValue
}

/** The cache file's content: the kept images by id. */
internal val cacheSerializer: KSerializer<Map<ImageId, CacheValue.CachedImage>> =
  MapSerializer(ImageId.serializer(), CacheValue.CachedImage.serializer())
