/*
 * Turns an image id into a decoded source image, decoding again only when the cache hands back a
 * different image data instance for that id (compared by identity).
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.platform.ui.images.impl.decode
import java.util.concurrent.ConcurrentHashMap

internal class ImageIdResolverImpl(private val imageCache: ImageCache) : ImageIdResolver {
    private class CachedSourceImage(
        val origin: ImageData?,
        val sourceImage: SourceImage,
    )

    private val _cache = ConcurrentHashMap<ImageId, CachedSourceImage>()

    override fun resolveImage(imageId: ImageId): SourceImage {
        /**
         * An id the cache can't resolve yields a blank image and leaves the map untouched.
         */
        val imageData: ImageData = imageCache.resolve(imageId)
            ?: return SourceImage.Blank

        // Reuses the cached image as long as it was built from the same image data
        val cachedSourceImage = { _: ImageId, value: CachedSourceImage? ->
            if (value != null && value.origin === imageData) {
                value
            } else {
                // A failed decode is stored as blank, so the same data isn't decoded again.
                val sourceImage = imageData.decode() ?: SourceImage.Blank
                CachedSourceImage(imageData, sourceImage = sourceImage)
            }
        }

        /**
         * compute runs atomically per key, so concurrent callers for one id don't both decode the
         * same data.
         */
        val cachedImage = _cache.compute(imageId, cachedSourceImage)
            ?: error("`_cache.compute()` returned `null`")

        return cachedImage.sourceImage
    }
}
