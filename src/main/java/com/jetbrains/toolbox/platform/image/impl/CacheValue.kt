package com.jetbrains.toolbox.platform.image.impl

import com.jetbrains.libraries.ex.serialization.PathSerializer
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageDataSerializer
import com.jetbrains.toolbox.platform.image.internal.ImageId
import java.nio.file.Path
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer

/** What the image manager holds for an id: the image, or the note that there is none. */
internal sealed interface CacheValue {
  /** The id's data or file could not be read. */
  object NoImage : CacheValue

  /** The image, and the file it was read from (null when it came from data). */
  @Serializable
  class CachedImage(
    @Serializable(with = ImageDataSerializer::class)
    val imageData: ImageData,
    @Serializable(with = PathSerializer::class)
    val sourcePath: Path?,
  ) : CacheValue
}

/** The cache file's content: the kept images by id. */
internal val cacheSerializer: KSerializer<Map<ImageId, CacheValue.CachedImage>> =
  MapSerializer(ImageId.serializer(), CacheValue.CachedImage.serializer())
