/*
 * Declares an image cache that can also convert an image file into an id, optionally caching it,
 * and map ids back to paths.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageId
import okio.Path

interface ImageManager : ImageCache {

    suspend fun convert(path: Path, cache: Boolean = true): ImageId?

    fun getPathOrNull(imageId: ImageId): Path?

    companion object {
        // Process-wide holder that ImageId.resolve reads; while it is null, resolution returns
        // null.
        var INSTANCE: ImageManager? = null
    }
}
