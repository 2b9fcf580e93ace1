/*
 * Declares the image cache that converts files into ImageId values and exposes one shared
 * instance.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageId
import okio.Path

interface ImageManager: ImageCache {
    companion object {
        /**
         * Global mutable slot that stays null until some code assigns a manager.
         */
        var INSTANCE: ImageManager? = null
    }

    suspend fun convert(path: Path, saveToCache: Boolean = true): ImageId?
    fun getPathOrNull(id: ImageId): Path?
}
