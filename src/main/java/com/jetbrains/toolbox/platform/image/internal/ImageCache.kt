/*
 * Contract for resolving images by ImageId and for caching them from data URIs or suspending
 * loaders.
 */
package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.mime.DataUri
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface ImageCache {
  fun resolve(id: ImageId): ImageData?

  fun cacheImage(uri: DataUri): ImageId?

  suspend fun cacheImage(id: ImageId, loader: suspend () -> ImageData?): Boolean

}
