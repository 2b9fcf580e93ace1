package com.jetbrains.toolbox.platform.image.internal

import java.nio.file.Path
import org.jetbrains.annotations.ApiStatus

/**
 * The application's image cache: images by id, kept across restarts, read from data URIs, loaders
 * and image files.
 */
@ApiStatus.Internal
interface ImageManager : ImageCache {
  /**
   * Reads the image file at [imagePath] (an absolute path to an SVG or PNG file) into the cache;
   * null when it cannot be read. The same path gives the same id every time.
   */
  suspend fun convert(imagePath: Path, withMask: Boolean): ImageId?

  /** The file an image was read from, or null for one that came from data. */
  fun getPathOrNull(imageData: ImageId): Path?

  companion object {
    /** The running application's image manager; null until one is made. */
    @Volatile
    var INSTANCE: ImageManager? = null
  }
}
